/*
 * Serializable audio description; JSON keys artist and cover map to author and coverUrl, and
 * chapters nest AudioChapter entries.
 */
package com.evnedor.playercomponent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudioMetadata(
    @SerialName("artist") val author: String,
    val title: String,
    val duration: Int,
    @SerialName("cover") val coverUrl: String,
    val chapters: List<AudioChapter>
)
