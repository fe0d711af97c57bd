package com.evnedor.playercomponent.model

import kotlinx.serialization.Serializable

/**
 * The latest listening state of an order as the states API returns it.
 */
@Serializable
data class LatestStateDto(
    val position: Long // in seconds
)
