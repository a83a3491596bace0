/*
 * Fetches currency data from the guest API: it waits for the shared GuestAPI connection, sends the
 * GET_CURRENCIES command by name, and decodes the reply into GetCurrenciesResult.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.GetCurrenciesResult
import com.lanmemex.uass.shared.UassCommand
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.parsec.ParsecConnection
import kotlin.reflect.typeOf

internal suspend fun fetchCurrencyData(): GetCurrenciesResult {
    // Suspends on await until the shared GuestAPI connection is available.
    val connection: ParsecConnection = GuestAPI.connection.await()
    // the command takes no arguments, so an empty struct is sent
    val result = connection.call(UassCommand.GET_CURRENCIES.name, bossStructOf())
    // Decodes the raw reply using the runtime type from typeOf.
    return BossDecoder.decodeFrom(typeOf<GetCurrenciesResult>(), result)
}
