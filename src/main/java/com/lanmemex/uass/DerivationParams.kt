/*
 * Holds the rounds, hash algorithm and salt for password key derivation, and deriveFrom passes the
 * password and these parameters to PasswordKeys.
 */
package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys
import kotlinx.serialization.Serializable
import net.sylerio.unikrypto.HashAlgorithm
import kotlin.random.Random

@Serializable
data class DerivationParams(
    val rounds: Int,
    val hashAlgorithm: HashAlgorithm,
    val salt: ByteArray
) {
    suspend fun deriveFrom(password: String) = PasswordKeys.deriveFrom(password, this)

    companion object {
        // Defaults to 100,000 SHA3-256 rounds, and each call draws a new 32-byte salt from
        // kotlin.random.
        fun random(rounds: Int = 100_000, hashAlgorithm: HashAlgorithm = HashAlgorithm.SHA3_256) =
            DerivationParams(rounds, hashAlgorithm, Random.nextBytes(32))
    }
}
