/*
 * Media kinds serialized by kotlinx.serialization as the strings "0", "1" and "2".
 */
package com.evnedor.readercomponent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MediaType {
    @SerialName("0")
    UNKNOWN,

    @SerialName("1")
    EPUB,

    @SerialName("2")
    PDF
}
