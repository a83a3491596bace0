package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

/**
 * The answer received from the server, carrying the encrypted login object.
 */
@Serializable
data class SignInObjectRequestResult(
    val encryptedLoginObject: ByteArray
)
