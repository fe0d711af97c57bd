package com.evnedor.playercomponent.serialization

import kotlinx.serialization.json.Json

/**
 * The Json instance of the player services; fields the models don't know are skipped.
 */
val jsonSerializer = Json { ignoreUnknownKeys = true }
