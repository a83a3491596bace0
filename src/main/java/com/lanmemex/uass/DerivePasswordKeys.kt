/*
 * Derives password keys from a password and derivation parameters by delegating to
 * PasswordKeys.deriveFrom.
 */
package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys

internal suspend fun derivePasswordKeys(password: String, derivationParams: DerivationParams): PasswordKeys =
    PasswordKeys.deriveFrom(password, derivationParams)
