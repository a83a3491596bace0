/*
 * Pairs a login name with a byte-array token as a kotlinx-serializable data class.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val loginName: String,
    val token: ByteArray
)
