/*
 * Serializable wrapper holding one PartialReaderOptions value, which may be null.
 */
package com.evnedor.readercomponent.channel.options

import kotlinx.serialization.Serializable

@Serializable
data class ReaderOptionsGetDefaultsResponse(
    val defaults: PartialReaderOptions?
)
