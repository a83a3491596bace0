/*
 * Runs commands over an encrypted session on top of another ParsecConnection. Each call packs the
 * command and params, encrypts them with the session key and sends them with the auth token
 * through the wrapped connection's "cmd" exec. The reply is decrypted, decoded as a ParsecResult
 * and returned as its result struct, or turned into an exception.
 */
package net.sylerio.parsec

import com.lanmemex.uass.shared.ApiException
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.bossk.Bossk
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.Loggable
import net.sylerio.mp_logger.info
import net.sylerio.unikrypto.SymmetricKey
import net.sylerio.unikrypto.symmetricKeys

/**
 * This object wraps generic parsec endpoint and activated session token,
 * allows to run commands and provide pre-encrypted data
 */
class Endpoint(
    private val connection: ParsecConnection,
    sessionKey: ByteArray,
    private val authToken: String
) : ParsecConnection, Loggable by LogTag("PRSEP") {

    /**
     * Built once from the session key bytes and used both to encrypt requests and decrypt replies.
     */
    val key: SymmetricKey = symmetricKeys.create(sessionKey)

    override suspend fun call(command: String, params: BossStruct): BossStruct {
        info { ">>:: $command: $params" }
        val data: SessionResult = connection.exec(
            "cmd",
            SessionParams(authToken, key.etaEncrypt(Command.pack(command, params)))
        )
        // The reply is decrypted here only for the log message, then decrypted again below for
        // decoding.
        info { "<<:: $command ${Bossk.unpack(key.etaDecrypt(data.result))}" }
        val packed = key.etaDecrypt(data.result)
        val parsecResult = BossDecoder.decodeFrom<ParsecResult<BossStruct>>(Bossk.ByteArrayReader(packed))
        return if(parsecResult.error != null) {
            // ApiException gets the first chance to throw for this code; if it returns,
            // ParsecRemoteException is thrown instead.
            ApiException.throwIfKnown(parsecResult.error.code, parsecResult.error.text)
            throw ParsecRemoteException(parsecResult.error.code, parsecResult.error.text)
        } else parsecResult.result ?: throw ParsecException(
            "internal_error",
            "failed to unpack parsec result: ${
                BossDecoder.decodeFrom<BossStruct>(Bossk.ByteArrayReader(packed))
            }"
        )
    }

}
