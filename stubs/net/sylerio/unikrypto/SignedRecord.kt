/*
 * Replacement for unikrypto's signed records (not served by any registry). A packed record is the
 * Bossk array [type code, signer's packed public key, signature, data], data being the Bossk array
 * [nonce, payload], as SignedRecordArgs writes it.
 */
package net.sylerio.unikrypto

import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk
import java.security.SignatureException

class SignedRecord(val publicKey: PublicKey, val nonce: ByteArray?, val payload: BossStruct) {

    enum class Type(val code: Int, val hashAlgorithm: HashAlgorithm) {
        RSA_SHA3_256(1, HashAlgorithm.SHA3_256);

        companion object {
            val default = RSA_SHA3_256
        }
    }

    companion object {
        /**
         * Checks the signature and hands the record to [block]; throws [SignatureException] when
         * the data is not signed by the key in the record.
         */
        @Suppress("UNCHECKED_CAST")
        fun unpack(packed: ByteArray, block: (SignedRecord) -> Unit) {
            val (code, key, signature, data) = Bossk.unpack(packed) as List<*>
            val type = Type.values().find { it.code == (code as Number).toInt() }
                ?: throw SignatureException("unknown signed record type: $code")
            val publicKey = PublicKey.unpack(key as ByteArray)
            if (!publicKey.verify(data as ByteArray, signature as ByteArray, type.hashAlgorithm))
                throw SignatureException("bad signature")
            val (nonce, payload) = Bossk.unpack(data) as List<*>
            block(SignedRecord(publicKey, nonce as ByteArray?, BossStruct(payload as Map<String, Any?>)))
        }
    }
}
