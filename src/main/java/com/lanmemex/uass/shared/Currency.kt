/*
 * Serializable currency record with an optional base rate, plus a nested rate that pairs a base
 * and a quote currency.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal

import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    val code: String,
    val symbol: String,
    val realm: Realm,
    val specificKey: String,
    val name: String,
    val description: String?,
    val isApproved: Boolean,
    @Serializable(with = BigDecimalSerializer::class)
    val baseRate: BigDecimal?
) {

    /**
     * Only the code is returned, so string interpolation of a currency prints, for example, USD.
     */
    override fun toString(): String {
        return code
    }

    enum class Realm {
        FIAT,
        ETHEREUM,
        BITCOIN,
        UNIVERSA,
        RINKEBY,
        TEST
    }

    @Serializable
    data class Rate(
        val base: Currency,
        val quote: Currency,
        @Serializable(with = BigDecimalSerializer::class)
        val rate: BigDecimal
    ) {
        /**
         * The two codes are joined without a separator and then followed by a space and the rate,
         * so USD and EUR give USDEUR and the rate.
         */
        override fun toString(): String {
            return base.code+quote.code+' '+rate
        }
    }
}
