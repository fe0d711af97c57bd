/*
 * Holds a serializable, mutable set of reader display settings and fills each type parameter of
 * GenericReaderOptions with a concrete type. update copies every field from another instance onto
 * this one, so holders of this object see the new values without replacing it.
 */
package com.evnedor.readercomponent.channel.options

import com.evnedor.readercomponent.options.Palette
import com.evnedor.readercomponent.options.RendererMode
import kotlinx.serialization.Serializable

@Serializable
class ReaderOptions(

        override var rendererMode: RendererMode,

        override var fontSizeScaleFactor: Float,
        override var lineHeightScaleFactor: Float,

        override var pageMarginVertical: Int,
        override var pageMarginHorizontal: Int,

        override var forceCompleteRendition: Boolean,
        override var enableAnimations: Boolean,

        override var palette: Palette?,

        override var customData: MutableMap<String, String>

) : GenericReaderOptions<Int, Float, Boolean, RendererMode, Palette?, MutableMap<String, String>> {

    /**
     * Helper to update reader options in place; custom data entries are merged rather than replaced.
     */
    fun update(new: ReaderOptions) {
        rendererMode = new.rendererMode
        fontSizeScaleFactor = new.fontSizeScaleFactor
        lineHeightScaleFactor = new.lineHeightScaleFactor
        pageMarginVertical = new.pageMarginVertical
        pageMarginHorizontal = new.pageMarginHorizontal
        forceCompleteRendition = new.forceCompleteRendition
        enableAnimations = new.enableAnimations
        // Copied even when null, so a null palette in new clears the current one.
        palette = new.palette
        // Keys in new overwrite matching keys, and keys absent from new are kept, so update can
        // add or change entries but never remove them.
        customData.putAll(new.customData)
    }
}
