/*
 * Serializable argument holder carrying a context and a signed record as raw byte arrays.
 */
package net.sylerio.parsec

import kotlinx.serialization.Serializable

@Serializable
internal class RegisterSCKArgs(
    val context: ByteArray,
    val signedRecord: ByteArray
)
