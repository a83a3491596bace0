package com.lanmemex.uass

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import net.sylerio.parsec.ParsecSession

/**
 * A pending password request: [waitResult] hands each password given to [tryPassword] to its
 * handler until one is accepted, or the request is cancelled.
 */
internal class PasswordRequest(
    reason: PasswordRequestReason,
    context: String?,
    val session: ParsecSession
) : ServiceState.PasswordRequest(reason, context) {

    /**
     * A rendezvous channel: tryPassword suspends until waitResult takes the attempt.
     */
    private val attempts = Channel<Pair<String, CompletableDeferred<PasswordErrorResult?>>>()

    /**
     * Returns the handler's result for the first password it accepts; a password it rejects by
     * throwing is answered with a [PasswordErrorResult]. Throws [CancellationException] on [cancel].
     */
    suspend fun <T> waitResult(handler: suspend (PasswordSpec) -> T): T {
        while (true) {
            val (password, answer) = attempts.receive()
            try {
                // The answer is completed with null, meaning accepted, only after the handler
                // returns.
                return handler(PasswordSpec(password)).also { answer.complete(null) }
            } catch (e: CancellationException) {
                // Rethrown so a cancel is never answered as a wrong password.
                throw e
            } catch (e: Exception) {
                // Rejected: the caller gets the message and the loop waits for the next attempt.
                answer.complete(PasswordErrorResult(e.message ?: "wrong password", null))
            }
        }
    }

    override suspend fun tryPassword(password: String): PasswordErrorResult? =
        CompletableDeferred<PasswordErrorResult?>().also { attempts.send(password to it) }.await()

    override fun cancel() {
        // Closing with a cause makes the waiting receive, and any later send, throw this
        // exception.
        attempts.close(CancellationException("password request cancelled"))
    }
}
