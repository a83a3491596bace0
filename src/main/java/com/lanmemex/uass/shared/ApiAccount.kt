/*
 * Serializable snapshot of one account, whose balance and update time go through the custom
 * serializers named on those fields.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * updatedAt is written as ISO-8601 instant text, and balance is handled by BigDecimalSerializer.
 */
@Serializable
data class ApiAccount(
    val id: Long,
    @Serializable(with = BigDecimalSerializer::class)
    val balance: BigDecimal,
    val currencyCode: String,
    val name: String,
    val serial: Long,
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant,
    val isDefault: Boolean
)
