/*
 * Boss-encodes a command name with its arguments as a Command record, and decodes Boss-encoded
 * results into a value or an exception.
 */
package net.sylerio.parsec

import com.lanmemex.uass.shared.ApiException

import kotlinx.serialization.Serializable

import net.sylerio.boss_serialization.decodeBoss
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct

@Serializable
data class Command(
    val cmd: String,
    val args: BossStruct
) {
    companion object {
        fun pack(command: String, args: BossStruct): ByteArray =
            BossEncoder.encode(Command(command, args))

        /**
         * Decodes a packed parsec result. A remote error is rethrown as a known [ApiException]
         * when possible, otherwise as [ParsecRemoteException].
         */
        inline fun <reified T> unpackResult(packed: ByteArray): T {
            val payload = packed.decodeBoss<ParsecResult<T>>()
            // The error is checked before the result, so a payload with both never returns; when
            // throwIfKnown returns, the generic remote exception follows.
            payload.error?.let {
                ApiException.throwIfKnown(it.code, it.text)
                throw ParsecRemoteException(it.code, it.text)
            }
            // With neither error nor result, the bytes are decoded again as a plain BossStruct so
            // the message shows the raw payload.
            return payload.result ?: throw ParsecException(
                "internal_error", "failed to unpack parsec result: " +
                        packed.decodeBoss<BossStruct>()
            )
        }
    }
}
