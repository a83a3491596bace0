/*
 * Serializable pair of a client nonce and an encrypted result.
 */
package net.sylerio.parsec

import kotlinx.serialization.Serializable

@Serializable
data class CreateTSKResult(
    val clientNonce: ByteArray,
    val encryptedResult: ByteArray,
)
