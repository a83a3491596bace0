package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

/**
 * The server's view of a signed-in user.
 */
@Serializable
data class AccountInfo(
    val id: Long,
    val loginName: String,
    val isAdmin: Boolean,
    val isBlocked: Boolean,
    val canUseExchange: Boolean
)
