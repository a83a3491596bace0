package net.sylerio.parsec

import kotlinx.serialization.Serializable
import net.sylerio.unikrypto.HashAlgorithm
import net.sylerio.unikrypto.digest
import java.math.BigInteger

/**
 * Proof of work: a solution is a number whose decimal text, hashed after [source], gives a digest
 * that starts with [length] zero bits.
 */
@Serializable
class POWTask(val source: ByteArray, val length: Int) {

    /**
     * A 256-bit digest with `length` leading zero bits is below 2^(256 - length); with 8, below
     * 2^248.
     */
    fun check(solution: Long): Boolean =
        BigInteger(1, digest(HashAlgorithm.SHA3_256, source, solution.toString().encodeToByteArray()))
            .bitLength() <= 256 - length

    /**
     * Tries 0, 1, 2, ... on the calling thread; about 2^length tries on average, 256 for 8.
     */
    fun solve(): Long = generateSequence(0L) { it + 1 }.first { check(it) }
}
