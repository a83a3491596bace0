package com.lanmemex.uass

sealed class ServiceState {

    object NotSignedIn : ServiceState()

    data class SignedIn(val userAccount: UserAccount): ServiceState()

    /**
     * Published as the service state while a password is awaited; the prior state returns
     * afterwards.
     */
    abstract class PasswordRequest(val reason: PasswordRequestReason, details: String? = null) : ServiceState() {
        /**
         * Provide password for this request. Use [cancel] to cancel the operation.
         */
        abstract suspend fun tryPassword(password: String): PasswordErrorResult?

        abstract fun cancel()
    }
}
