/*
 * Replacement for the Boss structure type (not served by any registry): a string-keyed map of
 * plain values that can also stand as a @Serializable field.
 */
package net.sylerio.boss_serialization_mp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

@Serializable(with = BossStruct.Serializer::class)
class BossStruct(private val map: Map<String, Any?> = emptyMap()) : Map<String, Any?> by map {

    override fun toString() = map.toString()

    companion object {
        val EMPTY = BossStruct()
    }

    /**
     * Works inside [BossEncoder] and [BossDecoder], which walk classes through a JSON element tree.
     */
    object Serializer : KSerializer<BossStruct> {
        override val descriptor = SerialDescriptor("BossStruct", JsonObject.serializer().descriptor)

        override fun serialize(encoder: Encoder, value: BossStruct) =
            (encoder as JsonEncoder).encodeJsonElement(toJsonElement(value))

        override fun deserialize(decoder: Decoder) =
            toPlain((decoder as JsonDecoder).decodeJsonElement()) as BossStruct
    }
}

fun bossStructOf(vararg pairs: Pair<String, Any?>) = BossStruct(mapOf(*pairs))
