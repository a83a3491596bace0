package net.sylerio.parsec

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.SignedRecordArgs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.boss_serialization.decodeBoss
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.Loggable
import net.sylerio.mp_logger.info
import net.sylerio.unikrypto.HashAlgorithm
import net.sylerio.unikrypto.PrivateKey
import net.sylerio.unikrypto.digest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.random.Random

/**
 * A session with a parsec server. On creation it requests a session key registration (SCK) for the
 * first client key, solves the server's POW task, registers the key and negotiates a TSK; then every
 * command goes encrypted through an [Endpoint]. A cleared or refused TSK is negotiated anew.
 */
class ParsecSession(init: Builder.() -> Unit) : ParsecConnection, Loggable by LogTag("PRSES") {

    class Builder {
        /**
         * The server's parsec address, e.g. `http://localhost:8080/api/p1`.
         */
        lateinit var url: String
        var clientVersion = 0
        internal val clientKeys = mutableListOf<PrivateKey>()

        fun addClientKey(key: PrivateKey) {
            clientKeys += key
        }
    }

    private val builder = Builder().apply(init)
    /**
     * Only the first added key is used; none at all fails at construction.
     */
    private val key = builder.clientKeys.firstOrNull() ?: throw IllegalArgumentException("no client key")
    private val http = HttpConnection(builder.url)
    private val connected = CompletableDeferred<Unit>()
    private val mutex = Mutex()
    private lateinit var sessionId: String
    private var tsk: ByteArray? = null
    private var endpoint: Endpoint? = null

    init {
        // Opening starts at once; its failure is kept in `connected` rather than thrown, so
        // connect and onConnected see it.
        CoroutineScope(Dispatchers.IO).launch { connected.completeWith(runCatching { open() }) }
    }

    private suspend fun open() {
        // Only the SHA3-256 digest of the public key is sent; registerSCK must then sign with the
        // key that matches it.
        val sck = http.exec<RequestSckArgs, RequestSckResult>(
            "requestSCK", RequestSckArgs(digest(HashAlgorithm.SHA3_256, key.publicKey.packed))
        )
        // Not suspending: the search holds its thread until a solution is found.
        val solution = sck.POWTask.solve()
        // Signed with the SCK context as nonce, binding the solution to this request.
        sessionId = http.exec<RegisterSCKArgs, RegisterSCKResult>(
            "registerSCK",
            RegisterSCKArgs(sck.context, SignedRecordArgs(key, bossStructOf("solution" to solution), sck.context).signedRecord)
        ).sessionId
        // The first TSK is negotiated before `connected` completes, so an opened session can send
        // commands.
        endpoint()
        info { "session $sessionId opened at ${builder.url}" }
    }

    /**
     * Asks the server for a new TSK, which comes encrypted for the client key.
     */
    private suspend fun createTSK(): Endpoint {
        // A fresh nonce each time; an answer that does not echo it is refused below.
        val nonce = Random.nextBytes(32)
        val result = http.exec<SignedRecordArgs, CreateTSKResult>(
            "createTSK", SignedRecordArgs(key, bossStructOf("sessionId" to sessionId), nonce)
        )
        if (!result.clientNonce.contentEquals(nonce)) throw ParsecException("bad_nonce", "TSK answer is not ours")
        // Only the holder of the client private key can read the TSK.
        val payload = key.decrypt(result.encryptedResult).decodeBoss<TSKResultPayload>()
        tsk = payload.TSK
        return Endpoint(http, payload.TSK, sessionId).also { endpoint = it }
    }

    /**
     * The mutex makes concurrent callers share one negotiation rather than each creating a TSK.
     */
    private suspend fun endpoint() = mutex.withLock { endpoint ?: createTSK() }

    /**
     * Runs [block] once the session is open, or at once if it is.
     */
    fun onConnected(block: () -> Unit) {
        // Runs immediately if already open; a failed open never runs `block`.
        connected.invokeOnCompletion { if (it == null) block() }
    }

    /**
     * The current TSK; a new one is negotiated when there is none.
     */
    suspend fun getTSKOrException(): ByteArray {
        endpoint()
        return tsk ?: throw ParsecException("missing_tsk", "no TSK")
    }

    /**
     * The next call negotiates a new TSK.
     */
    fun clearTSK() {
        tsk = null
        endpoint = null
    }

    override suspend fun call(command: String, params: BossStruct): BossStruct =
        try {
            endpoint().call(command, params)
        } catch (e: ApiException) {
            // Only a missing TSK is retried, once, with a fresh one; a second failure propagates.
            if (e.code != ErrorCode.MISSING_TSK) throw e
            clearTSK()
            endpoint().call(command, params)
        }

    companion object {
        /**
         * Gives what opens a session to [url] with the rest of the settings; it throws when it can't.
         */
        fun connect(url: String): suspend (Builder.() -> Unit) -> ParsecSession = { init ->
            ParsecSession {
                // Set before `init`, so `init` may still replace the url.
                this.url = url
                init()
            }.also { it.connected.await() }
        }
    }
}

/**
 * Posts packed commands to the server and unpacks its answers.
 */
private class HttpConnection(url: String) : ParsecConnection {

    private val uri = URI(url)
    /**
     * HTTP/1.1 is used for every request.
     */
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    override suspend fun call(command: String, params: BossStruct): BossStruct {
        val request = HttpRequest.newBuilder(uri)
            .POST(HttpRequest.BodyPublishers.ofByteArray(Command.pack(command, params)))
            .build()
        // unpackResult throws when the answer carries an error.
        return Command.unpackResult(client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await().body())
    }
}
