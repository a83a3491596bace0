package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

/**
 * The sign-in payload; [onLoginAction] is an optional, uninterpreted string naming the action
 * to perform on login.
 */
@Serializable
data class SignInPayload(
    val onLoginAction: String?
)
