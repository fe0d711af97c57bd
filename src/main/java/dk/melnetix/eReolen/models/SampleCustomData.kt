package dk.melnetix.eReolen.models

/**
 * Wrapper around the reader's custom data map, exposing typed sample settings.
 */
class SampleCustomData(private val map: MutableMap<String, String>) : MutableMap<String, String> by map {
    /**
     * Missing key reads as 50. A stored non-integer string makes toInt throw.
     */
    var brightness: Int
        get() = this["brightness"]?.toInt() ?: 50
        set(value) {
            this["brightness"] = value.toString()
        }

    /**
     * Missing key reads as false; toBoolean treats any text other than "true" (ignoring case) as
     * false.
     */
    var defaultBrightness: Boolean
        get() = this["defaultBrightness"]?.toBoolean() ?: false
        set(value) {
            this["defaultBrightness"] = value.toString()
        }
}
