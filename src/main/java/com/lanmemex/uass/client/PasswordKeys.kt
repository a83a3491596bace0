/*
 * Derives three symmetric keys from a password and gives each its own job: the first key's id
 * serves as a token, the second encrypts a timestamped login object that carries a private key,
 * and the third encrypts a keyring. Each object is Boss-encoded before etaEncrypt and Boss-decoded
 * after etaDecrypt, so each decrypt must use the same key and type as its encrypt. deriveFrom
 * defaults to random params, so callers must keep the params to repeat the derivation.
 */
package com.lanmemex.uass.client

import com.lanmemex.uass.DerivationParams
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization.decodeBoss
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.unikrypto.IdentifiableKeySerializer
import net.sylerio.unikrypto.Keyring
import net.sylerio.unikrypto.Passwords
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.SymmetricKey

data class PasswordKeys(
    val signInAccessKey: SymmetricKey,
    val signInObjectDecryptionKey: SymmetricKey,
    val dataAccessKey: SymmetricKey,
) {

    /**
     * Raw id bytes of the sign-in access key, computed once on first use.
     */
    val token: ByteArray by lazy {
        signInAccessKey.id.id
    }

    /**
     * Delegates to the shared seedToken, combining the given seed with this token.
     */
    fun seedToken(seed: ByteArray): ByteArray = com.lanmemex.uass.shared.seedToken(seed, token)

    /**
     * Stamps the current time into the object, so each call yields a new payload for the same key.
     */
    fun encryptLoginObject(signInKey: PrivateKey): ByteArray {
        return signInObjectDecryptionKey.etaEncrypt(
            BossEncoder.encode(
                LoginObject(
                    signInKey,
                    Clock.System.now(),
                )
            )
        )
    }
    @Serializable
    data class LoginObject(
        @Serializable(with = IdentifiableKeySerializer::class)
        val privateKey: PrivateKey,

        @Serializable(with = InstantIso8601Serializer::class)
        val generatedAt: Instant
    )

    /**
     * Reverses encryptLoginObject: decrypts with the same key, then Boss-decodes a LoginObject.
     */
    fun decryptLoginObject(encryptedLoginObject: ByteArray): LoginObject {
        return signInObjectDecryptionKey.etaDecrypt(encryptedLoginObject).decodeBoss<LoginObject>()
    }

    /**
     * A keyring round trip uses only dataAccessKey, apart from the sign-in keys.
     */
    fun encryptKeyring(kr: Keyring): ByteArray = dataAccessKey.etaEncrypt(BossEncoder.encode(kr))
    fun decryptKeyring(encrypted: ByteArray): Keyring = dataAccessKey.etaDecrypt(encrypted).decodeBoss<Keyring>()

    companion object {
        suspend fun deriveFrom(password: String, params: DerivationParams = DerivationParams.random()): PasswordKeys {
            // three keys: sign-in access, sign-in object decryption, data access
            val list = Passwords.deriveKeys(
                password,
                3,
                params.rounds,
                params.hashAlgorithm,
                params.salt
            )
            // Indices follow the derivation order: key 0 is sign-in access, 1 is sign-in object
            // decryption, 2 is data access. Changing the order or the count breaks decryption of
            // existing data.
            return PasswordKeys(
                list[0],
                list[1],
                list[2]
            )
        }
    }
}
