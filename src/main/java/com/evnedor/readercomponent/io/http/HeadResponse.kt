/*
 * Holds the byte length and content type read from a HEAD response.
 */
package com.evnedor.readercomponent.io.http

data class HeadResponse(
    val contentLength: Long,
    val contentType: String,
)
