/*
 * Writes BigDecimal values as plain decimal strings for kotlinx.serialization and parses them
 * back, so amounts keep full precision.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BigDecimalSerializer : KSerializer<BigDecimal>{

    /**
     * It is declared as a primitive string, so formats encode it as one string value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("BIGD",PrimitiveKind.STRING)

    /**
     * toPlainString avoids exponent notation, so 1E+3 is written as "1000".
     */
    override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeString(value.toPlainString())

    override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal.parseString(decoder.decodeString())
}
