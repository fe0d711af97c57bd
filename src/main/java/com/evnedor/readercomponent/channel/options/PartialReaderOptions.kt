/*
 * Holds reader settings in which every property is nullable and defaults to null, so one instance
 * can carry any subset of them; it fills the GenericReaderOptions type parameters with nullable
 * types.
 */
package com.evnedor.readercomponent.channel.options

import com.evnedor.readercomponent.options.Palette
import com.evnedor.readercomponent.options.RendererMode
import kotlinx.serialization.Serializable

/**
 * Because every constructor parameter has a default, kotlinx.serialization treats each field as
 * optional, and a missing field decodes as null.
 */
@Serializable
class PartialReaderOptions(
    override var rendererMode: RendererMode? = null,
    override var fontSizeScaleFactor: Float? = null,
    override var lineHeightScaleFactor: Float? = null,
    override var pageMarginVertical: Int? = null,
    override var pageMarginHorizontal: Int? = null,
    override var forceCompleteRendition: Boolean? = null,
    override var enableAnimations: Boolean? = null,
    override var palette: Palette? = null,
    override var customData: Map<String, String>? = null
) : GenericReaderOptions<Int?, Float?, Boolean?, RendererMode?, Palette?, Map<String, String>?>
