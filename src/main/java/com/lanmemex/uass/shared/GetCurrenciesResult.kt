/*
 * Serializable pairing of a base currency with a list of currencies.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
data class GetCurrenciesResult(
    val baseCurrency: Currency,
    val currencies:List<Currency>
)
