/*
 * Serializable payload naming source and destination account ids and an amount encoded by
 * BigDecimalSerializer.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class LocalTransferArgs(
    val fromAccountId: Long,
    val toAccountId: Long,
    @Serializable(BigDecimalSerializer::class)
    val amount: BigDecimal,
)
