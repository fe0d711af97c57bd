package com.evnedor.readercomponent.channel.search

import android.os.Parcelable
import com.evnedor.readercomponent.channel.JsonElementParceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One search hit, serializable as JSON and passable in a Parcel; annotationTarget needs
 * JsonElementParceler because Parcelize has no built-in way to write a JsonElement.
 */
@Serializable
@Parcelize
data class SearchResultItem(
    /** The text preceding the text matching the search query, if any. */
    val matchTextBefore: String,

    /** The text matching the search query. */
    val matchText: String,

    /** The text following the text matching the search query, if any. */
    val matchTextAfter: String,

    /** The canonical identifier for the matched publication. */
    val publicationCanonicalUri: String,

    /**
     * A target pointing to the matched text.
     */
    @TypeParceler<JsonElement, JsonElementParceler>()
    val annotationTarget: JsonElement
) : Parcelable
