/*
 * Replacement for unikrypto's key serializer (not served by any registry): a private or public
 * key travels as its packed bytes behind a one-byte kind.
 */
package net.sylerio.unikrypto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object IdentifiableKeySerializer : KSerializer<Any> {

    private const val PRIVATE: Byte = 1
    private const val PUBLIC: Byte = 2

    override val descriptor = SerialDescriptor("IdentifiableKey", ByteArraySerializer().descriptor)

    override fun serialize(encoder: Encoder, value: Any) = encoder.encodeSerializableValue(
        ByteArraySerializer(),
        when (value) {
            is PrivateKey -> byteArrayOf(PRIVATE) + value.packed
            is PublicKey -> byteArrayOf(PUBLIC) + value.packed
            else -> throw IllegalArgumentException("not a serializable key: $value")
        }
    )

    override fun deserialize(decoder: Decoder): Any {
        val bytes = decoder.decodeSerializableValue(ByteArraySerializer())
        val packed = bytes.copyOfRange(1, bytes.size)
        return when (bytes[0]) {
            PRIVATE -> PrivateKey.unpack(packed)
            PUBLIC -> PublicKey.unpack(packed)
            else -> throw IllegalArgumentException("unknown key kind: ${bytes[0]}")
        }
    }
}
