package com.evnedor.readercomponent.channel.options

import kotlinx.serialization.Serializable

// Reader options together with the options the reader supports
@Serializable
data class ReaderOptionsResponse(
    val options: ReaderOptions,
    val supportedOptions: ReaderSupportedOptions
)
