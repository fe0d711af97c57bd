/*
 * Pairs a resource's size in bytes with its detected media type.
 */
package com.evnedor.readercomponent.io.http

import com.evnedor.readercomponent.model.MediaType

data class ResourceMetadata(
    val size: Long,
    val mediaType: MediaType
)
