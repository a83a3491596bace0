package com.lanmemex.uass

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.sylerio.parsec.ParsecSession

/**
 * When set, the connection is made to [localServerUrl] instead of the main server.
 */
var useLocalServer = true
var localServerUrl = "http://localhost:8080/api/p1"

/**
 * GuestAPI class provides access to API available for not logged in user, and and also keeps the information
 * about current service state including logged in user, etc. After successful [signIn] all API commands are
 * available including the [UserAccount] related API. After [signOut] only the guest part of API is available.
 *
 * All commands are called using the [ParsecSession] object. To access, get the [connection].
 *
 */
object GuestAPI : LogTag("GUESTAPI"){

    /**
     * Main connection object implementing the API actually. Could be awaited and further used for API commands
     * directly.
     */
    val connection = CompletableDeferred<ParsecSession>()

    /**
     * Retries every 30 seconds until a session is made; the deferred is completed only on success,
     * so awaiting callers wait until then.
     */
    private suspend fun establishContactInternal() {
        try {
            info { "Establishing contact with ISP2 server" }
            val session = (if (useLocalServer)
                ParsecSession.connect(localServerUrl)
            else
                ParsecSession.connect("https://uass.example/api/p1"))
            {
                // todo: get from build config
                clientVersion = 1
                // Every stored private key is added to the session, so the server can recognise
                // the client by any of them.
                clientKeysDB.getAllPrivateKeys().forEach { addClientKey(it) }
            }
            // Completes exactly once, since a retry is scheduled only after a failed connect.
            connection.complete(session)
            info("Contact established succesfull in promise $connection")
        } catch (e: Exception) {
            warning("Failed to establish contact with ISP2 (will retry): $e\n${e.stackTraceToString()}")
            // The retry is launched as a new coroutine rather than looping here, so this call
            // returns after logging the failure.
            scope.launch {
                delay(30000)
                establishContactInternal()
            }
        }
    }

    /**
     * Kept alongside the state so that the state can be restored after a password request ends.
     */
    private var _currentUser: UserAccount? = null
    private val _state = MutableStateFlow<ServiceState>(ServiceState.NotSignedIn)

    init {
        // Connection starts when the object is first touched; commands await it and suspend until
        // then.
        scope.launch { establishContactInternal() }
    }


    /**
     * Collect to know the service state.
     */
    val state: StateFlow<ServiceState> = _state

    init {
        info { "GuestAPI initialization..." }
    }

    /**
     * Tries to register a new login in the client service database, initialize it with user-generated passwords
     * and return the UserAcccount or null if the loging name is already taken.
     *
     * @throws UassError if something else goes wrong
     */
    suspend fun register(loginName: String, loginPassword: String, ownerPassword: String, invite: String):UserAccount? {

        // A taken login is the only outcome reported as null; every other failure throws.
        when(val r = connection.await().remoteCommand<RegistrationResult>(
            "register",
            RegistrationCommand(loginName, loginPassword, ownerPassword, invite))) {
            RegistrationResult.InvalidInviteCode -> {
                throw UassError("Invalid invite code")
            }
            RegistrationResult.LoginUnavailable -> return null
            RegistrationResult.LoginInvalid -> throw UassError("login or password is not compliant")
            is RegistrationResult.Error -> throw UassError(r.text)
            is RegistrationResult.OK -> return _signIn(r.account)
        }
    }

    /**
     * Tries to authorize to the server with a login and client password only.
     *
     * This do not return [UserAccount] object, only the sealed result [SignInResult] to make the caller decide
     * what to do. Use [state] to get current login state.
     *
     */
    suspend fun signIn(loginName: String, clientPassword: String): SignInResult {

        when(val r = connection.await().remoteCommand<SignInResult>("login",
            SignInLogin(loginName, clientPassword) )) {
            SignInResult.BadCredentials -> return SignInResult.BadCredentials
            is SignInResult.Error -> return r
            is SignInResult.OK -> return SignInResult.OK(_signIn(r.account))
        }
    }

    /**
     * Records the account and publishes the signed-in state; both register and signIn pass through
     * here.
     */
    private fun _signIn(account: UserAccount):UserAccount {
        _currentUser = account
        _state.value = ServiceState.SignedIn(_currentUser!!)
        return _currentUser!!
    }

    /**
     * Cancel the server session. Doesn't check the current state and even if not logged in, the command will be sent
     * to let user know he's not logged in (perhaps on another client or a server reboot).
     */
    suspend fun signOut() {
        // Local state is cleared only after the logout command returns; if it throws, the user
        // stays signed in locally.
        connection.await().remoteCommand<Unit>("logout")
        _currentUser = null
        _state.value = ServiceState.NotSignedIn
    }

    /**
     * Request for a password, the information object will be given as a reason
     */
    internal suspend fun <T>requestPassword(reason: PasswordRequestReason, context: String?, passwordHandler: suspend (PasswordSpec) -> T):T {
        // Awaits the connection first, so the request state is not published until a session
        // exists.
        val request = PasswordRequest(reason, context, connection.await())
        _state.value = request
        try {
            return request.waitResult(passwordHandler)
        } finally {
            // Runs even when the handler throws or is cancelled, restoring the signed-in or
            // signed-out state the request replaced.
            _state.value = _currentUser?.let { ServiceState.SignedIn(it) }?: ServiceState.NotSignedIn
        }
    }


}
