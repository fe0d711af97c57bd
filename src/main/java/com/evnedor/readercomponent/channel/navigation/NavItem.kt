package com.evnedor.readercomponent.channel.navigation

import android.os.Parcelable
import com.evnedor.readercomponent.channel.JsonElementParceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One entry of a navigation collection or of the markings list, as the renderer sends it.
 */
@Serializable
@Parcelize
data class NavItem(
    /** The entry's text. */
    val textContent: String,

    /** Text shown before textContent, if any. */
    val prefix: String? = null,

    /** Text shown after textContent, if any. */
    val suffix: String? = null,

    /** The target the renderer goes to for this entry. */
    @TypeParceler<JsonElement, JsonElementParceler>()
    val annotationTarget: JsonElement,

    /** Nested entries; null for a leaf. */
    val children: Array<NavItem>? = null
) : Parcelable {

    /**
     * annotationTarget as JSON text, the form the go-to request takes.
     */
    val annotationTargetJson: String
        get() = annotationTarget.toString()
}
