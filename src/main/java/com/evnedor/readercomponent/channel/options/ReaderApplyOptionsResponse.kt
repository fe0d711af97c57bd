/*
 * Wraps one ReaderOptions value in a single-field type that kotlinx.serialization can encode and
 * decode.
 */
package com.evnedor.readercomponent.channel.options

import kotlinx.serialization.Serializable

@Serializable
data class ReaderApplyOptionsResponse(val options: ReaderOptions)
