/*
 * Replacement for the Bossk binary packer (not served by any registry): plain values (maps, lists,
 * arrays, byte arrays, strings, numbers, booleans, null) are packed as CBOR by jackson-dataformat-cbor.
 */
package net.sylerio.bossk

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.cbor.CBORFactory

object Bossk {

    private val mapper = ObjectMapper(CBORFactory())

    fun pack(value: Any?): ByteArray = mapper.writeValueAsBytes(value)

    /**
     * Maps come back as `Map<String, Any?>`, byte strings as [ByteArray].
     */
    fun unpack(packed: ByteArray): Any? = mapper.readValue(packed, Any::class.java)

    /**
     * Packed data to be read back by a decoder.
     */
    class ByteArrayReader(val packed: ByteArray) {
        fun read(): Any? = unpack(packed)
    }
}
