package com.lanmemex.uass

import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.asymmetricKeys

/**
 * The client's own private keys, with which it opens server sessions. Kept in memory; when it
 * holds none, it makes one.
 */
internal object clientKeysDB {

    private val keys = mutableListOf<PrivateKey>()

    /**
     * Synchronized so two first callers cannot each generate a key.
     */
    @Synchronized
    fun getAllPrivateKeys(): List<PrivateKey> {
        // One 2048-bit key is made on first use and reused after.
        if (keys.isEmpty()) keys += asymmetricKeys.generate(2048)
        return keys.toList()
    }
}
