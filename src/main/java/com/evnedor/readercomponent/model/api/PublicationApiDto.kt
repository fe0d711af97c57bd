/*
 * Carries one publication record for kotlinx.serialization, with the nullable date and the
 * byte-array key handled by the custom serializers named on them.
 */
package com.evnedor.readercomponent.model.api

import com.evnedor.readercomponent.model.MediaType
import com.evnedor.readercomponent.serialization.Base64ByteArraySerializer
import com.evnedor.readercomponent.serialization.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * No field has a default, so each one, even the nullable expirationDate, must appear in decoded
 * input unless the format is configured otherwise.
 */
@Serializable
internal data class PublicationApiDto(
    val orderId: String,
    val contentId: String,
    val title: String,
    val author: String,
    val mediaType: MediaType,
    @Serializable(with = DateSerializer::class)
    val expirationDate: Date?,
    @Serializable(with = Base64ByteArraySerializer::class)
    val key: ByteArray
)
