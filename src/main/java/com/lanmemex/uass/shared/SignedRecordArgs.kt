/*
 * Carries a packed signed record as bytes: invoke packs the nonce and encoded payload, signs that
 * packed data, then packs type code, public key, signature and data together, while unpack passes
 * the bytes to SignedRecord.unpack.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.SignedRecord
import net.sylerio.unikrypto.SigningKey

@Serializable
data class SignedRecordArgs(val signedRecord: ByteArray) {

    fun unpack(block: (SignedRecord) -> Unit) = SignedRecord.unpack(signedRecord, block)

    companion object {
        inline operator
        fun <reified T> invoke(
            key: PrivateKey,
            payload: T?,
            nonce: ByteArray? = null
        ): SignedRecordArgs {
            // The default type supplies both the stored code and the hash algorithm used for
            // signing, so the two match.
            val recordType = SignedRecord.Type.default

            // A null payload is packed as BossStruct.EMPTY, so the signed data always holds two
            // entries.
            val data = Bossk.pack(
                arrayOf(
                    nonce,
                    payload?.let { BossEncoder.encodeToStruct(it) } ?: BossStruct.EMPTY
                )
            )
            // record layout: type code, signer's packed public key, signature, signed data
            return SignedRecordArgs(
                Bossk.pack(
                    arrayOf(
                        recordType.code,
                        (key as SigningKey).publicKey.packed,
                        key.sign(data, recordType.hashAlgorithm),
                        data
                    )
                )
            )
        }
    }
}
