/*
 * Wraps one login name string in a kotlinx-serializable data class for transport.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
data class SignInRequestArgs(val loginName: String)
