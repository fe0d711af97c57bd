package com.evnedor.readercomponent.channel.options

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so input missing either key still decodes.
 */
@Serializable
class ReaderConfiguration(
    /**
     * The CSS media query to evaluate the automatic flip book mode setting.
     */
    var flipBookAutoRuleMediaQuery: String? = null,

    /**
     * Default reader options to be used as a base configuration for launched readers.
     */
    var defaultOptions: PartialReaderOptions? = null,
)
