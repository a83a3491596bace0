package net.sylerio.parsec

import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct

/**
 * Anything that runs a parsec command and answers its result struct.
 */
interface ParsecConnection {
    /**
     * Done both by the plain HTTP link, used to set a session up, and by the session, whose
     * commands go under the TSK.
     */
    suspend fun call(command: String, params: BossStruct): BossStruct
}

/**
 * Typed form of [ParsecConnection.call]: encodes the arguments and decodes the result.
 */
suspend inline fun <reified A, reified R> ParsecConnection.exec(command: String, args: A): R =
    BossDecoder.decodeFrom(call(command, BossEncoder.encodeToStruct(args)))
