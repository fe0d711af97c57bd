/*
 * Lists the selector kinds, each with the reader's selector name as readerValue and the same
 * string as its serial name, so kotlinx.serialization and fromReaderValue accept the same strings.
 */
package com.evnedor.readercomponent.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SelectorType(val readerValue: String) {
    @SerialName("CssSelector")
    CSS_SELECTOR("CssSelector"),

    @SerialName("FragmentSelector")
    FRAGMENT_SELECTOR("FragmentSelector"),

    @SerialName("RangeSelector")
    RANGE_SELECTOR("RangeSelector"),

    @SerialName("SvgSelector")
    SVG_SELECTOR("SvgSelector"),

    @SerialName("TextQuoteSelector")
    TEXT_QUOTE_SELECTOR("TextQuoteSelector"),

    @SerialName("TextPositionSelector")
    TEXT_POSITION_SELECTOR("TextPositionSelector"),

    @SerialName("XPathSelector")
    XPATH_SELECTOR("XPathSelector");

    companion object {
        /**
         * Returns null for null input or any string that matches no readerValue exactly, for
         * example "cssSelector" in lower case.
         */
        internal fun fromReaderValue(readerValue: String?): SelectorType? {
            return if (readerValue == null) {
                null
            } else {
                SelectorType.values().firstOrNull { it.readerValue == readerValue }
            }
        }
    }
}
