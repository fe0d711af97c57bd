/*
 * Lists the fragment specifications a selector can refer to, each carrying its URI as readerValue.
 * The @SerialName on each constant equals that readerValue, so kotlinx.serialization reads and
 * writes the same URI the reader uses.
 */
package com.evnedor.readercomponent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FragmentSpecificationType(val readerValue: String) {
    @SerialName("http://tools.ietf.org/rfc/rfc3236")
    HTML("http://tools.ietf.org/rfc/rfc3236"),

    @SerialName("http://tools.ietf.org/rfc/rfc3778")
    PDF("http://tools.ietf.org/rfc/rfc3778"),

    @SerialName("http://tools.ietf.org/rfc/rfc5147")
    PLAIN_TEXT("http://tools.ietf.org/rfc/rfc5147"),

    @SerialName("http://tools.ietf.org/rfc/rfc3023")
    XML("http://tools.ietf.org/rfc/rfc3023"),

    @SerialName("http://tools.ietf.org/rfc/rfc3870")
    RDF_XML("http://tools.ietf.org/rfc/rfc3870"),

    @SerialName("http://tools.ietf.org/rfc/rfc7111")
    CSV("http://tools.ietf.org/rfc/rfc7111"),

    @SerialName("http://www.w3.org/TR/media-frags/")
    MEDIA("http://www.w3.org/TR/media-frags/"),

    @SerialName("http://www.w3.org/TR/SVG/")
    SVG("http://www.w3.org/TR/SVG/"),

    @SerialName("http://www.idpf.org/epub/linking/cfi/epub-cfi.html")
    EPUB3("http://www.idpf.org/epub/linking/cfi/epub-cfi.html");

    companion object {
        internal fun fromReaderValue(readerValue: String?): FragmentSpecificationType? {
            return if (readerValue == null) {
                null
            } else {
                FragmentSpecificationType.values().firstOrNull { it.readerValue == readerValue }
            }
        }
    }
}
