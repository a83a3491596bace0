/*
 * Replacement for unikrypto's password key derivation (not served by any registry): PBKDF2 with
 * an HMAC over the given hash, from BouncyCastle.
 */
package net.sylerio.unikrypto

import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

object Passwords {

    /**
     * Derives [count] 256-bit keys, in order, from one PBKDF2 output.
     */
    fun deriveKeys(
        password: String,
        count: Int,
        rounds: Int,
        hashAlgorithm: HashAlgorithm,
        salt: ByteArray
    ): List<SymmetricKey> {
        val digest = when (hashAlgorithm) {
            HashAlgorithm.SHA3_256 -> SHA3Digest(256)
        }
        val generator = PKCS5S2ParametersGenerator(digest)
        generator.init(password.encodeToByteArray(), salt, rounds)
        val bytes = (generator.generateDerivedParameters(count * 256) as KeyParameter).key
        return (0 until count).map { SymmetricKey(bytes.copyOfRange(it * 32, it * 32 + 32)) }
    }
}
