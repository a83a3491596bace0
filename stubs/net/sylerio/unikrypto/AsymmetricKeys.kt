/*
 * Replacement for unikrypto's asymmetric keys (not served by any registry): RSA keys from the
 * JDK, signing with the given hash and encrypting with OAEP.
 */
package net.sylerio.unikrypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

private const val OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"

private fun signature(hashAlgorithm: HashAlgorithm) = Signature.getInstance("${hashAlgorithm.jdkName}withRSA")

interface SigningKey {
    val publicKey: PublicKey
    fun sign(data: ByteArray, hashAlgorithm: HashAlgorithm): ByteArray
}

class PublicKey(private val key: java.security.PublicKey) {

    /**
     * X.509 form of the key.
     */
    val packed: ByteArray get() = key.encoded

    fun verify(data: ByteArray, signature: ByteArray, hashAlgorithm: HashAlgorithm): Boolean =
        signature(hashAlgorithm).run {
            initVerify(key)
            update(data)
            runCatching { verify(signature) }.getOrDefault(false)
        }

    /**
     * Only the matching [PrivateKey] decrypts it; the data must fit one RSA block.
     */
    fun encrypt(data: ByteArray): ByteArray = Cipher.getInstance(OAEP).run {
        init(Cipher.ENCRYPT_MODE, key)
        doFinal(data)
    }

    companion object {
        fun unpack(packed: ByteArray) =
            PublicKey(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(packed)))
    }
}

class PrivateKey(private val key: RSAPrivateCrtKey) : SigningKey {

    override val publicKey = PublicKey(
        KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent))
    )

    /**
     * PKCS#8 form of the key.
     */
    val packed: ByteArray get() = key.encoded

    override fun sign(data: ByteArray, hashAlgorithm: HashAlgorithm): ByteArray = signature(hashAlgorithm).run {
        initSign(key)
        update(data)
        sign()
    }

    fun decrypt(data: ByteArray): ByteArray = Cipher.getInstance(OAEP).run {
        init(Cipher.DECRYPT_MODE, key)
        doFinal(data)
    }

    companion object {
        fun unpack(packed: ByteArray) =
            PrivateKey(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(packed)) as RSAPrivateCrtKey)
    }
}

object asymmetricKeys {
    fun generate(bits: Int): PrivateKey = KeyPairGenerator.getInstance("RSA").run {
        initialize(bits)
        PrivateKey(generateKeyPair().private as RSAPrivateCrtKey)
    }
}
