/*
 * Names the two kinds of marking, reading position and bookmark, whose serial name and readerValue
 * are the same string.
 */
package com.evnedor.readercomponent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MarkingType(val readerValue: String) {
    @SerialName("readingPosition")
    READING_POSITION("readingPosition"),

    @SerialName("bookmark")
    BOOKMARK("bookmark");

    companion object {
        /**
         * Null or unmatched input, such as "Bookmark" with a capital B, gives null.
         */
        internal fun fromReaderValue(readerValue: String?): MarkingType? {
            return if (readerValue == null) {
                null
            } else {
                MarkingType.values().firstOrNull { it.readerValue == readerValue }
            }
        }
    }
}
