/*
 * Serializable form of a persisted PlayStream, built by ModelMapper, with dates handled by
 * DateSerializer and positions in whole seconds.
 */
package com.evnedor.playercomponent.model

import com.evnedor.playercomponent.persistence.entity.PlayStream
import com.evnedor.playercomponent.serialization.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class PlayStreamDto constructor(
    var id: String,
    @Serializable(with = DateSerializer::class) val startUtc: Date,
    @Serializable(with = DateSerializer::class) val endUtc: Date,
    val startPosition: Long, // in seconds
    val endPosition: Long // in seconds
) {
    object ModelMapper {
        fun from(
            playStream: PlayStream
        ): PlayStreamDto? {
            // A stream lacking an update time or end position produces no DTO.
            if (playStream.updated == null || playStream.endPositionMs == null) {
                return null
            }
            // Maps orderId to id, created to startUtc and updated to endUtc; integer division
            // truncates positions, so 1999 ms becomes 1 s.
            return PlayStreamDto(
                playStream.orderId,
                playStream.created,
                playStream.updated!!,
                playStream.startPositionMs / 1000L,
                playStream.endPositionMs!! / 1000L
            )
        }
    }
}
