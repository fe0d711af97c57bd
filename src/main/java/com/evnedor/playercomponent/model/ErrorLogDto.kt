package com.evnedor.playercomponent.model

import com.evnedor.playercomponent.serialization.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * A playback error as posted to the player error API.
 */
@Serializable
data class ErrorLogDto(
    val mediaId: String,
    val remoteUri: String,
    val offlineAvailable: Boolean,
    @Serializable(with = DateSerializer::class) val date: Date,
    val device: String,
    val platform: String,
    val osVersion: String,
    val error: String
)
