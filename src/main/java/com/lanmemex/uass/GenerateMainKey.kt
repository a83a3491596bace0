/*
 * Generates a new asymmetric private key for the main key, separate from the login key.
 */
package com.lanmemex.uass

import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.asymmetricKeys

internal suspend fun generateMainKey(): PrivateKey = asymmetricKeys.generate(4096)
