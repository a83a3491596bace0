package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Arguments to import some coins for test purposes: the currency code and the amount.
 */
@Serializable
data class ApiTestImportArgs(val currencyCode: String,
                        @Serializable(with= BigDecimalSerializer::class)
                        val amount: BigDecimal)
