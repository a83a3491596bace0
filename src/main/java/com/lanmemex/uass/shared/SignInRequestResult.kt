/*
 * Pairs derivation parameters with a raw seed byte array for serialization; the generated equals
 * compares that array by reference, not content.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.DerivationParams
import kotlinx.serialization.Serializable

@Serializable
data class SignInRequestResult(val kdfParams: DerivationParams, val tokenSeed: ByteArray)
