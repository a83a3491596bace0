/*
 * Serializable response that wraps a single message string and has no other fields.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
class GetEthSignatureMessageResult(
    val message: String
)
