package com.evnedor.readercomponent.options

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized by numeric names rather than entry names
@Serializable
public enum class RendererMode {
    /**
     * Stored values are "0", "1", "2"; reordering or renaming entries keeps data compatible,
     * changing these breaks it.
     */
    @SerialName("0")
    Auto,
    @SerialName("1")
    FlipBook,
    @SerialName("2")
    Stack
}
