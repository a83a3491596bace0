package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Arguments of a transfer request.
 */
@Serializable
data class TransferArgs(
    /**
     * sender account id
     */
    val fromAccountId: Long,

    /**
     * recipient login name.
     */
    val toLoginName: String,

    /**
     * amount that should be transferred
     */
    @Serializable(with = BigDecimalSerializer::class)
    val amount: BigDecimal,

    /**
     * purpose of the payment
     */
    val purpose: String
)
