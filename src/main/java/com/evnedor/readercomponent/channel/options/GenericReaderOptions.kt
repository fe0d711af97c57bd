package com.evnedor.readercomponent.channel.options

/**
 * Every field's type is a type parameter, so implementations choose concrete types while the field
 * names stay shared. The suppression covers names that fail the naming-case check.
 */
@Suppress("PROPERTY_NAME_INCORRECT_CASE")
interface GenericReaderOptions<TInt, TFloat, TBool, TRendererMode, TPalette, TStringMap> : IReaderOptions {
    /** Force collapsing overflowing text into the current page, rather than expanding the content. */
    var forceCompleteRendition: TBool

    /** Enable animations when available. */
    var enableAnimations: TBool

    /**
     * Line height as a multiplier of the font size.
     */
    var lineHeightScaleFactor: TFloat;

    /**
     * Font size scale factor relative to styles.
     *
     * This is used on top of other style sheets of the loaded resource.
     * A scale factor smaller than `1` reduces the font size and a factor larger than `1`
     * increases the font size.
     */
    var fontSizeScaleFactor: TFloat;

    /**
     * Page margins.
     */
    var pageMarginVertical: TInt;
    var pageMarginHorizontal: TInt;

    /**
     * Advanced: Select the rendering strategy for EPUB resources.
     */
    var rendererMode: TRendererMode;

    var palette: TPalette;

    /** Key-value options which can be used in your own style sheets. */
    var customData: TStringMap;
}
