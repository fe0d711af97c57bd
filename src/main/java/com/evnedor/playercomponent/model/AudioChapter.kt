/*
 * Serializable chapter entry that maps JSON keys offset and chapterName to position and
 * chapterTitle.
 */
package com.evnedor.playercomponent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudioChapter(
    @SerialName("offset") val position: Int,
    @SerialName("chapterName") val chapterTitle: String)
