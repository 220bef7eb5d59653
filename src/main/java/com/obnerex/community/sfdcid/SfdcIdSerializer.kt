package com.obnerex.community.sfdcid

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Reads and writes a record id as its plain string; a malformed id fails the decoding.
 */
object SfdcIdSerializer : KSerializer<SfdcId> {
    override val descriptor = PrimitiveSerialDescriptor("SfdcId", PrimitiveKind.STRING)

    /**
     * The error surfaces as the IllegalArgumentException from SfdcId's check.
     */
    override fun deserialize(decoder: Decoder) = SfdcId(decoder.decodeString())

    /**
     * Writes only the id text, so the output reads back through deserialize unchanged.
     */
    override fun serialize(encoder: Encoder, value: SfdcId) = encoder.encodeString(value.value)
}
