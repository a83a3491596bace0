/*
 * Wraps a session's binary result as a kotlinx-serializable data class.
 */
package net.sylerio.parsec

import kotlinx.serialization.Serializable

@Serializable
data class SessionResult(val result: ByteArray)
