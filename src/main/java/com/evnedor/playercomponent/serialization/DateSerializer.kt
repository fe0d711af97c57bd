package com.evnedor.playercomponent.serialization

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Dates travel as ISO-8601-like strings with milliseconds and a numeric UTC offset, e.g.
 * "2021-03-04T05:06:07.890+0000". SimpleDateFormat is not thread-safe, so each call gets its own.
 */
internal object DateSerializer : KSerializer<Date> {
    private val df: DateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
            // Formatting always writes UTC so output does not depend on the device zone; parsing
            // still honours the offset in the string.
            timeZone = TimeZone.getTimeZone("UTC")
        }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("WithCustomDefault")

    override fun serialize(encoder: Encoder, obj: Date) {
        encoder.encodeString(df.format(obj))
    }

    override fun deserialize(decoder: Decoder): Date {
        val str = decoder.decodeString()
        // Input that does not match the pattern throws ParseException from parse.
        return df.parse(str) ?: throw Exception("Invalid date format: $str")
    }
}
