package com.evnedor.readercomponent.channel.navigation

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A titled list of navigation entries of one kind, such as the table of contents.
 */
@Serializable
@Parcelize
data class NavItemCollection(
    /** Null for collections the publication does not name. */
    val title: String? = null,
    val items: Array<NavItem>,
    val type: NavigationCollectionType
) : Parcelable
