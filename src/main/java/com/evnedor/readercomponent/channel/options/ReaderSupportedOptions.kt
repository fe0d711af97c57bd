/*
 * Serializable set of Boolean flags, one per reader setting and all false by default, that can be
 * overwritten in place from another set.
 */
package com.evnedor.readercomponent.channel.options

import kotlinx.serialization.Serializable

@Serializable
data class ReaderSupportedOptions(
    var rendererMode: Boolean = false,
    var fontSizeScaleFactor: Boolean = false,
    var lineHeightScaleFactor: Boolean = false,
    var pageMarginVertical: Boolean = false,
    var pageMarginHorizontal: Boolean = false,
    var forceCompleteRendition: Boolean = false,
    var enableAnimations: Boolean = false,
    var palette: Boolean = false
) {

    /**
     * Mutates this instance instead of returning a new one, so every existing reference sees the
     * copied flags; a flag added to the constructor but not copied here keeps its old value.
     */
    fun update(new: ReaderSupportedOptions) {
        rendererMode = new.rendererMode
        fontSizeScaleFactor = new.fontSizeScaleFactor
        lineHeightScaleFactor = new.lineHeightScaleFactor
        pageMarginVertical = new.pageMarginVertical
        pageMarginHorizontal = new.pageMarginHorizontal
        forceCompleteRendition = new.forceCompleteRendition
        enableAnimations = new.enableAnimations
        palette = new.palette
    }
}
