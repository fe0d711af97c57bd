package com.evnedor.readercomponent.channel.navigation

import kotlinx.serialization.Serializable

/**
 * The renderer's answer to "getCollections": every navigation collection of the publication.
 */
@Serializable
data class NavItemCollections(
    val collections: Array<NavItemCollection>? = null
)
