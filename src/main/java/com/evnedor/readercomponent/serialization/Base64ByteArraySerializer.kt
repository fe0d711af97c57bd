/*
 * Writes byte arrays as one Base64 string instead of a list of numbers, and turns that string back
 * into bytes on read.
 */
package com.evnedor.readercomponent.serialization

import android.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.serializer

object Base64ByteArraySerializer : KSerializer<ByteArray> by serializer<ByteArray>() {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("Base64ByteArraySerializer")

    override fun serialize(encoder: Encoder, obj: ByteArray) {
        // Base64.DEFAULT wraps long output with line breaks and ends it with a newline, so the
        // stored string can contain newlines.
        val base64 = Base64.encodeToString(obj, Base64.DEFAULT)
        encoder.encodeString(base64)
    }

    override fun deserialize(decoder: Decoder): ByteArray {
        // Reads with the same DEFAULT flag used in serialize, so its own output decodes back to
        // the original bytes.
        return Base64.decode(decoder.decodeString(), Base64.DEFAULT)
    }
}
