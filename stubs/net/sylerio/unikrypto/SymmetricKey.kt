/*
 * Replacement for unikrypto's symmetric keys (not served by any registry): AES-256/CTR, then
 * HMAC-SHA256 over the IV and the cipher text (encrypt, then authenticate), on the JDK.
 */
package net.sylerio.unikrypto

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class KeyId(val id: ByteArray)

class SymmetricKey(keyBytes: ByteArray) {

    /**
     * Fixed for the key: the digest of its bytes.
     */
    val id = KeyId(digest(HashAlgorithm.SHA3_256, keyBytes))

    private val cipherKey = SecretKeySpec(digest(HashAlgorithm.SHA3_256, keyBytes, byteArrayOf(1)), "AES")
    private val macKey = SecretKeySpec(digest(HashAlgorithm.SHA3_256, keyBytes, byteArrayOf(2)), "HmacSHA256")

    fun etaEncrypt(data: ByteArray): ByteArray {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encrypted = iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data)
        return encrypted + mac(encrypted)
    }

    /**
     * Throws [IllegalArgumentException] when the data was not made with this key or was changed.
     */
    fun etaDecrypt(data: ByteArray): ByteArray {
        require(data.size >= 48) { "encrypted data is too short" }
        val encrypted = data.copyOfRange(0, data.size - 32)
        require(MessageDigest.isEqual(mac(encrypted), data.copyOfRange(data.size - 32, data.size))) {
            "authentication failed: wrong key or damaged data"
        }
        return cipher(Cipher.DECRYPT_MODE, encrypted.copyOfRange(0, 16)).doFinal(encrypted, 16, encrypted.size - 16)
    }

    private fun cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/CTR/NoPadding").apply { init(mode, cipherKey, IvParameterSpec(iv)) }

    private fun mac(data: ByteArray) = Mac.getInstance("HmacSHA256").run {
        init(macKey)
        doFinal(data)
    }
}

object symmetricKeys {
    fun create(keyBytes: ByteArray) = SymmetricKey(keyBytes)
}
