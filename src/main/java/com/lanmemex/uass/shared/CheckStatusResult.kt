/*
 * Serializable reply to a status check, with service version, session expiry and account info that
 * may be null.
 */
package com.lanmemex.uass.shared

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CheckStatusResult(
    val serviceVersion: String,
    val accountInfo: AccountInfo?,
    /**
     * The session's expiration date.
     */
    val sessionExpiresAt: Instant
)
