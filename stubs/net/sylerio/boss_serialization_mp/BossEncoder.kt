/*
 * Replacement for the Boss encoder (not served by any registry): kotlinx-serialization walks the
 * class into a JSON element tree, which becomes plain values for Bossk.
 */
package net.sylerio.boss_serialization_mp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer
import net.sylerio.bossk.Bossk
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal val bossJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

/**
 * Plain value to JSON element; byte arrays become arrays of numbers, as kotlinx-serialization
 * writes a [ByteArray].
 */
internal fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
    is ByteArray -> JsonArray(value.map { JsonPrimitive(it) })
    is Array<*> -> JsonArray(value.map(::toJsonElement))
    is Iterable<*> -> JsonArray(value.map(::toJsonElement))
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

internal fun toPlain(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonObject -> BossStruct(element.mapValues { toPlain(it.value) })
    is JsonArray -> element.map(::toPlain)
    is JsonPrimitive ->
        if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.double
}

object BossEncoder {

    inline fun <reified T> encode(value: T): ByteArray = encode(typeOf<T>(), value)

    fun encode(type: KType, value: Any?): ByteArray = Bossk.pack(toPlain(type, value))

    inline fun <reified T> encodeToStruct(value: T): BossStruct = encodeToStruct(typeOf<T>(), value)

    fun encodeToStruct(type: KType, value: Any?): BossStruct = toPlain(type, value) as BossStruct

    private fun toPlain(type: KType, value: Any?) = toPlain(bossJson.encodeToJsonElement(serializer(type), value))
}
