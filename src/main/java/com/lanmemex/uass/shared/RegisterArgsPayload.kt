/*
 * Bundles a login name, token, encrypted byte arrays, public key and derivation parameters into
 * one kotlinx-serializable class.
 */
package com.lanmemex.uass.shared

import com.lanmemex.uass.DerivationParams
import kotlinx.serialization.Serializable
import net.sylerio.unikrypto.IdentifiableKeySerializer
import net.sylerio.unikrypto.PublicKey

/**
 * The public key uses IdentifiableKeySerializer, inviteCode may be null, and testMode becomes
 * false when the input leaves it out.
 */
@Serializable
class RegisterArgsPayload(
    val loginName: String,
    val token: ByteArray,
    val encryptedLoginObject: ByteArray,
    val encryptedKeyring: ByteArray,
    @Serializable(with = IdentifiableKeySerializer::class)
    val publicKey: PublicKey,
    val derivationParams: DerivationParams,
    val inviteCode: String?,
    val testMode: Boolean = false
)
