/*
 * Defines three timeline types, each serialized as a numeric string instead of its name.
 */
package com.evnedor.readercomponent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TimelineType {
    @SerialName("0")
    FIXED_PAGES,
    @SerialName("1")
    ESTIMATED_PAGES,
    @SerialName("2")
    RENDERED_PAGES
}
