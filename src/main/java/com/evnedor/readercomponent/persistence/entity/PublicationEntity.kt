/*
 * Holds one stored publication for an environment, with its key bytes and an optional download id,
 * and builds one from a metadata API response plus the environment it came from.
 */
package com.evnedor.readercomponent.persistence.entity

import com.evnedor.readercomponent.common.Environment
import com.evnedor.readercomponent.model.MediaType
import com.evnedor.readercomponent.model.api.PublicationApiDto
import java.util.Date

data class PublicationEntity(
    val id: String,
    val environment: Environment,
    val contentId: String,
    val title: String,
    val author: String,
    val mediaType: MediaType,
    val expirationDate: Date?,
    val key: ByteArray,
    val downloadId: Long? = null
) {
    companion object {
        /**
         * The response's order id, not its content id, becomes the entity id, and downloadId is
         * not passed, so it starts as null.
         */
        internal fun fromMetadataResponse(
            metadata: PublicationApiDto,
            environment: Environment
        ): PublicationEntity =
            PublicationEntity(
                metadata.orderId,
                environment,
                metadata.contentId,
                metadata.title,
                metadata.author,
                metadata.mediaType,
                metadata.expirationDate,
                metadata.key
            )
    }
}
