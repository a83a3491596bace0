/*
 * Wraps one named remote call on the guest API connection: it waits for the connection, encodes
 * the arguments to a Boss struct using the stored argument type, sends the call under the name,
 * and decodes the reply using the stored result type.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.GuestAPI
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct

/**
 * Typed remote command called over the guest API connection.
 */
class ApiCommand<T,R:Any>(val name: String, val argsClass: KType, val resultClass: KType) {

    companion object {
        /**
         * The reified factory captures T and R as KTypes, so callers can write ApiCommand<Args,
         * Result>("name").
         */
        inline operator fun <reified T, reified R:Any> invoke(name: String) =
            ApiCommand<T,R>(name, typeOf<T>(), typeOf<R>())
    }

    suspend operator fun invoke(args: T): R =
            GuestAPI.connection.await().call(
                name,
                BossEncoder.encodeToStruct(argsClass, args)
            ).let {
                BossDecoder.decodeFrom(resultClass, it)
            }

    /**
     * The no-argument form sends BossStruct.EMPTY and never uses argsClass.
     */
    suspend operator fun invoke(): R =
        GuestAPI.connection.await().call(
            name,
            BossStruct.EMPTY
        ).let {
            BossDecoder.decodeFrom(resultClass, it)
        }
}
