/*
 * Replacement for the Boss decoder (not served by any registry): plain values become a JSON
 * element tree that kotlinx-serialization reads into the class.
 */
package net.sylerio.boss_serialization

import net.sylerio.boss_serialization_mp.bossJson
import net.sylerio.boss_serialization_mp.toJsonElement
import net.sylerio.bossk.Bossk
import kotlinx.serialization.serializer
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BossDecoder {

    inline fun <reified T> decodeFrom(struct: Map<*, *>): T = decodeFrom(typeOf<T>(), struct)

    inline fun <reified T> decodeFrom(reader: Bossk.ByteArrayReader): T = decodeFrom(typeOf<T>(), reader.read())

    @Suppress("UNCHECKED_CAST")
    fun <T> decodeFrom(type: KType, value: Any?): T =
        bossJson.decodeFromJsonElement(serializer(type), toJsonElement(value)) as T
}

inline fun <reified T> ByteArray.decodeBoss(): T = BossDecoder.decodeFrom(Bossk.ByteArrayReader(this))
