/*
 * Converts a Date to and from second-precision text in UTC, and uses one shared formatter for both
 * directions.
 */
package com.evnedor.readercomponent.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateSerializer : KSerializer<Date> {
    /**
     * Pinning UTC and Locale.US makes the text independent of device settings, and the pattern has
     * no milliseconds or zone suffix, so milliseconds are dropped on write.
     */
    private val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("WithCustomDefault")

    override fun serialize(encoder: Encoder, obj: Date) {
        val dateString = df.format(obj)
        encoder.encodeString(dateString)
    }

    override fun deserialize(decoder: Decoder): Date {
        val dateString = decoder.decodeString()
        // parse(String) reads from the start of the text, ignores trailing text such as fractions
        // or a zone suffix, and throws ParseException if the start does not match.
        return df.parse(dateString) ?: throw Exception("Invalid date format: $dateString")
    }
}
