/*
 * Serializable reply holding a single session identifier string.
 */
package net.sylerio.parsec

import kotlinx.serialization.Serializable

@Serializable
internal class RegisterSCKResult(
    val sessionId: String
)
