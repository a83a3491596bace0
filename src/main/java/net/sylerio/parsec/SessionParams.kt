package net.sylerio.parsec

import kotlinx.serialization.Serializable

/**
 *  Session params: the "authToken" string value and the binary `params` field.
 */
@Serializable
data class SessionParams(val authToken: String, val params: ByteArray)
