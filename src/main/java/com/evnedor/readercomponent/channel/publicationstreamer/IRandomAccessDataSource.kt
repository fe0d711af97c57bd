/*
 * Exposes a resource's total byte length and chunk fetches that report through success or error
 * callbacks.
 */
package com.evnedor.readercomponent.channel.publicationstreamer

interface IRandomAccessDataSource {
    val size: Long
    fun fetchChunk(startOffset: Long, endOffset: Long, successCb: (String) -> Unit, errorCb: (String) -> Unit)
}
