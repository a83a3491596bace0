package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

/**
 * Arguments of the request to the server that retrieves the encrypted login object
 * ([SignInObjectRequestResult]) for the given login name.
 */
@Serializable
data class SignInObjectRequestArgs(
    val loginName: String,
    val seededToken: ByteArray
)
