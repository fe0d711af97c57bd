/*
 * Stores an enum as a plain integer taken from its declaration position.
 */
package com.evnedor.readercomponent.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Encodes enum values as their ordinal
class OrdinalSerializer<T : Enum<T>>(private val clazz: Class<T>) : KSerializer<T> {
    override val descriptor: SerialDescriptor = Int.serializer().descriptor

    override fun deserialize(decoder: Decoder): T {
        // An index outside the constants array throws, and reordering the enum changes which
        // constant a stored number decodes to.
        return clazz.enumConstants!![decoder.decodeInt()]
    }

    override fun serialize(encoder: Encoder, obj: T) {
        encoder.encodeInt(obj.ordinal)
    }
}
