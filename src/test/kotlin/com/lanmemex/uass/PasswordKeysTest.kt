/*
 * Checks that password keys are deterministic. The same password and DerivationParams give the
 * same token and seed token, whether derived through PasswordKeys.deriveFrom or through
 * params.deriveFrom. Another password or fresh random params give another token. It also checks
 * round trips: a login object or keyring encrypted by one derivation decrypts with an equal
 * derivation and fails under another password's keys. A keyring cannot be read as a login object.
 */
package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys
import kotlinx.coroutines.runBlocking
import net.sylerio.unikrypto.Keyring
import net.sylerio.unikrypto.asymmetricKeys
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse

class PasswordKeysTest {

    /**
     * Ten rounds keep derivation quick. The first test derives everything from this one params
     * object, so only the password, or the fresh params it makes on purpose, can change the keys.
     */
    private val params = DerivationParams.random(rounds = 10)

    @Test
    fun `same password and params give the same keys, others differ`() = runBlocking<Unit> {
        val keys = PasswordKeys.deriveFrom("password", params)
        assertContentEquals(keys.token, PasswordKeys.deriveFrom("password", params).token)
        assertContentEquals(keys.seedToken(byteArrayOf(1)), params.deriveFrom("password").seedToken(byteArrayOf(1)))
        assertFalse(keys.token.contentEquals(PasswordKeys.deriveFrom("other", params).token))
        assertFalse(keys.token.contentEquals(PasswordKeys.deriveFrom("password", DerivationParams.random(10)).token))
    }

    @Test
    fun `what the keys encrypt they decrypt, other keys fail`() = runBlocking<Unit> {
        val keys = PasswordKeys.deriveFrom("password", params)
        val again = PasswordKeys.deriveFrom("password", params)
        val other = PasswordKeys.deriveFrom("other", params)
        val key = asymmetricKeys.generate(1024)

        val login = keys.encryptLoginObject(key)
        assertContentEquals(key.packed, again.decryptLoginObject(login).privateKey.packed)
        assertFails { other.decryptLoginObject(login) }

        val keyring = keys.encryptKeyring(Keyring("main" to key))
        assertContentEquals(key.packed, again.decryptKeyring(keyring).keys.getValue("main").packed)
        assertFails { other.decryptKeyring(keyring) }
        assertFails { keys.decryptLoginObject(keyring) }
    }
}
