/*
 * Holds a decoded search reply that can be built from JSON and passed between Android components
 * as a Parcelable, and can turn its matches into one custom navigation collection.
 */
package com.evnedor.readercomponent.channel.search

import android.os.Parcel
import android.os.Parcelable
import com.evnedor.readercomponent.channel.navigation.NavItem
import com.evnedor.readercomponent.channel.navigation.NavItemCollection
import com.evnedor.readercomponent.channel.navigation.NavItemCollections
import com.evnedor.readercomponent.channel.navigation.NavigationCollectionType
import kotlinx.parcelize.parcelableCreator
import kotlinx.serialization.Serializable

@Serializable
data class SearchResponseMessage(val success: Boolean, val items: Array<SearchResultItem>) : Parcelable {

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parcel holds success as 1 or 0, then the item count, then each item in order;
        // createFromParcel reads in that same order, so both must change together.
        dest.writeInt(if (success) 1 else 0)
        dest.writeInt(items.size)
        items.forEach { it.writeToParcel(dest, flags) }
    }

    /**
     * Each result becomes a NavItem from its match text, the text before and after it, and its
     * annotation target, all in one CUSTOM collection named title; no items gives an empty
     * collection.
     */
    fun toNavigationCollection(title: String): NavItemCollections {
        val navigationItems = items.map {
            NavItem(
                it.matchText,
                it.matchTextBefore,
                it.matchTextAfter,
                annotationTarget = it.annotationTarget
            )
        }.toTypedArray()

        return NavItemCollections(
            arrayOf(
                NavItemCollection(title, navigationItems, NavigationCollectionType.CUSTOM)
            )
        )
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchResponseMessage> = object : Parcelable.Creator<SearchResponseMessage> {
            override fun createFromParcel(source: Parcel): SearchResponseMessage {
                return SearchResponseMessage(
                    source.readInt() != 0,
                    Array(source.readInt()) { parcelableCreator<SearchResultItem>().createFromParcel(source) })
            }

            override fun newArray(size: Int): Array<SearchResponseMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
