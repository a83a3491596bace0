/*
 * Maps each remote command to a call on a ParsecConnection, using the enum constant name as the
 * command name. Arguments are Boss-encoded into a struct, and the reply is decoded into the
 * caller's reified type R. The overloads differ in two ways: whether arguments come as a
 * serializable object or as name/value pairs, and whether the connection is ready or still
 * deferred.
 */
package com.lanmemex.uass.shared

import kotlinx.coroutines.Deferred
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.parsec.ParsecConnection

/**
 * Commands the client calls over a [ParsecConnection]; the command name is the enum constant name.
 */
enum class UassCommand {
    CHECK_NAME_AVAILABLE,
    CHECK_INVITE_CODE,
    AUTH_REGISTER,
    REQUEST_SIGN_IN,
    REQUEST_SING_IN_OBJECT,
    PERFORM_SIGN_IN,
    SIGN_OUT,
    CHECK_STATUS,
    GET_CURRENCIES,
    GET_ETH_SIGNATURE_MESSAGE,
    ADD_ETH_ADDRESS,
    GET_ETH_ADDRESSES,

    // test help commands
    DELETE_TEST_USER,
    TEST_IMPORT;

    suspend inline fun <reified A,reified R>call(connection: ParsecConnection, args: A): R = connection.call(
        name, BossEncoder.encodeToStruct(args))
        .let {
            BossDecoder.decodeFrom(it)
        }
    /**
     * Suspends until the deferred connection is available before sending, so callers can issue
     * commands while the connection is still being set up.
     */
    suspend inline fun <reified A,reified R>call(connection: Deferred<ParsecConnection>, args: A): R = connection.await().call(
        name, BossEncoder.encodeToStruct(args))
        .let {
            BossDecoder.decodeFrom(it)
        }
    /**
     * Each pair becomes one field of the struct, keyed by its string.
     */
    suspend inline fun <reified R>call(connection: ParsecConnection, args: Array<out Pair<String, Any?>>): R = connection.call(
        name, bossStructOf(*args))
        .let {
            BossDecoder.decodeFrom(it)
        }
    suspend inline fun <reified R>call(connection: Deferred<ParsecConnection>, args: Array<out Pair<String, Any?>>): R = connection.await().call(
        name, bossStructOf(*args))
        .let {
            BossDecoder.decodeFrom(it)
        }
}
