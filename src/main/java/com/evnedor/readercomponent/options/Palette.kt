/*
 * Holds five strings, serializable with kotlinx.serialization: light and dark background and
 * foreground, plus accent.
 */
package com.evnedor.readercomponent.options

import kotlinx.serialization.Serializable

@Serializable
public data class Palette(
    val backgroundLight: String,
    val backgroundDark: String,
    val foregroundLight: String,
    val foregroundDark: String,
    val accent: String
)
