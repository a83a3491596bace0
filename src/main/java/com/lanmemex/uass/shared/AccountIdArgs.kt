package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

/**
 * Names one account of the user by its server id.
 */
@Serializable
data class AccountIdArgs(val id: Long)
