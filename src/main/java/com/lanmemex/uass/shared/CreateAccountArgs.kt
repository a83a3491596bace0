package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either is missing.
 */
@Serializable
data class CreateAccountArgs(
    /**
     * Currency code of the user's account.
     */
    val currencyCode: String,
    /**
     * Desired display name of the user account.
     */
    val name: String
)
