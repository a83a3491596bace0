/*
 * Holds the single client connection to the service and the signed-in state, and runs the calls
 * that need no account. On first use the object starts connecting in the background and keeps
 * retrying until a session completes the shared connection deferred; setup can complete it
 * instead. Every command suspends on that deferred until it is complete. Sign-in makes three
 * server calls and then passes the new UserAccount to updateAccount, the only code that changes
 * currentAccount, which publishes SignedIn or NotSignedIn into the states flow. refreshStatus and
 * signOut go through the same path, and requestPassword puts a password request into that flow for
 * a while.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.CheckStatusResult
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.GetCurrenciesResult
import com.lanmemex.uass.shared.SignInObjectRequestArgs
import com.lanmemex.uass.shared.SignInObjectRequestResult
import com.lanmemex.uass.shared.SignInPayload
import com.lanmemex.uass.shared.SignInRequestArgs
import com.lanmemex.uass.shared.SignInRequestResult
import com.lanmemex.uass.shared.SignedRecordArgs
import com.lanmemex.uass.shared.UassCommand
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.error
import net.sylerio.mp_logger.exception
import net.sylerio.mp_logger.info
import net.sylerio.mp_logger.warning
import net.sylerio.mptools.CachedExpression
import net.sylerio.parsec.ParsecSession
import net.sylerio.parsec.required

/**
 * When set, the connection is made to [localServerUrl] instead of the main server.
 */
var useLocalServer = true
/**
 * useLocalServer and this URL are read when each connection attempt starts, so changing them only
 * affects later attempts, including retries.
 */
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
     * Connects to the local URL when useLocalServer is set, otherwise to the main server, and adds
     * every private key from clientKeysDB in the builder. On any exception it logs and launches a
     * new attempt after 30000 ms in scope, so attempts repeat every 30 seconds until one succeeds.
     * Each retry is a new coroutine, so the recursion does not grow the stack.
     */
    private suspend fun establishContactInternal() {
        try {
            info { "Establishing contact with ISP2 server" }
            val session = (if (useLocalServer)
                ParsecSession.connect(localServerUrl)
            else
                ParsecSession.connect("https://uass.example/api/p1")) {
                // todo: get from build config
                clientVersion = 1
                clientKeysDB.getAllPrivateKeys().forEach { addClientKey(it) }
            }
            // Only the first complete takes effect. If setup already completed the deferred, this
            // returns false and this session is not stored anywhere.
            connection.complete(session)
            info("Contact established succesfull in promise $connection")
        } catch (e: Exception) {
            warning("Failed to establish contact with ISP2 (will retry): $e\n${e.stackTraceToString()}")
            scope.launch {
                delay(30000)
                establishContactInternal()
            }
        }
    }

    /**
     * Changed only by updateAccount. refreshStatus and requestPassword read it to decide which
     * state to publish.
     */
    private var currentAccount: UserAccount? = null
    /**
     * Backs both state and stateFlow. It holds NotSignedIn, SignedIn, or a password request while
     * requestPassword is waiting.
     */
    private val states = MutableStateFlow<ServiceState>(ServiceState.NotSignedIn)

    /**
     * Init blocks run in source order on first access, so states already exists here. The
     * connection attempt is launched and not awaited.
     */
    init {
        scope.launch { establishContactInternal() }
    }


    /**
     * Collect to know the service state.
     */
    val state: StateFlow<ServiceState> = states

    init {
        info { "GuestAPI initialization..." }
    }

    /**
     * Read-only view of the same flow as state.
     */
    val stateFlow = states.asStateFlow()

    private val currencyCache = CachedExpression<GetCurrenciesResult>()

    /**
     * Builds a session from the caller's builder block and completes connection once it reports
     * connected. Whichever of this and establishContactInternal completes first becomes the
     * session every command uses.
     */
    fun setup(initializer: ParsecSession.Builder.() -> Unit) {
        val s = ParsecSession { initializer() }
        s.onConnected { connection.complete(s) }
    }

    /**
     * Checks whether the login name is available.
     */
    suspend fun isLoginNameAvailable(login: String): Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.CHECK_NAME_AVAILABLE.name, bossStructOf("loginName" to login))
        ).required("loginNameAvailable")

    suspend fun isValidInviteCode(code: String): Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.CHECK_INVITE_CODE.name, bossStructOf("inviteCode" to code))
        ).required("isValid")

    /**
     * coroutineScope gives registration a child scope, so register returns only after any
     * coroutines started inside have finished, and their failure is thrown from here.
     */
    suspend fun register(
        login: String,
        password: String,
        inviteCode: String? = null,
        rounds: Int = 75000,
        testMode: Boolean = false
    ): RegistrationResult = coroutineScope {
        registerInScope(rounds, login, inviteCode, testMode, password)
    }

    /**
     * Parameter order differs from register: rounds comes first and password last.
     * GuestAPIRegister2's invoke produces the result.
     */
    private suspend fun CoroutineScope.registerInScope(
        rounds: Int, login: String, inviteCode: String?, testMode: Boolean, password: String
    ): RegistrationResult = with(GuestAPIRegister2(rounds, login, inviteCode, testMode, password)) { invoke() }

    /**
     * Sign in.
     *
     * @param login user login name
     * @param password user password
     */
    suspend fun signIn(
        login: String,
        password: String
    ): SignInResult = signIn(login, password, 0)

    // RETRY_LOGIN errors are retried, but only a limited number of times to prevent an infinite loop.
    private suspend fun signIn(
        login: String,
        password: String,
        tryNumber: Int,
    ): SignInResult {
        // REQUEST_SIGN_IN returns KDF parameters and a token seed. Keys derived from the password
        // turn the seed into the token for REQUEST_SING_IN_OBJECT, which returns the encrypted
        // login object. Its decrypted private key signs the PERFORM_SIGN_IN record, and the reply
        // is the AccountInfo.
        try {
            // Kept for the TSK lookup. The later await calls return this same completed session.
            val session = connection.await()
            val account = BossDecoder.decodeFrom<SignInRequestResult>(
                connection.await().call(
                    UassCommand.REQUEST_SIGN_IN.name,
                    BossEncoder.encodeToStruct(SignInRequestArgs(login))
                )
            ).let { result ->
                result.kdfParams.deriveFrom(password).let { pp ->
                    val objRequestResult = BossDecoder.decodeFrom<SignInObjectRequestResult>(
                        connection.await().call(
                            UassCommand.REQUEST_SING_IN_OBJECT.name,
                            BossEncoder.encodeToStruct(
                                SignInObjectRequestArgs(
                                    loginName = login,
                                    seededToken = pp.seedToken(result.tokenSeed)
                                )
                            )
                        )
                    )
                    // the payload is signed with the login key, using the session TSK as nonce
                    SignedRecordArgs(
                        pp.decryptLoginObject(objRequestResult.encryptedLoginObject).privateKey,
                        SignInPayload(null),
                        session.getTSKOrException()
                    ).let { args ->
                        BossDecoder.decodeFrom<AccountInfo>(
                            connection.await().call(
                                UassCommand.PERFORM_SIGN_IN.name,
                                BossEncoder.encodeToStruct(args)
                            )
                        ).let { ai ->
                            UserAccount(
                                ai, null, pp,
                                encryptedLoginObject = objRequestResult.encryptedLoginObject
                            ).also {
                                // The state switches to SignedIn before OK is returned. If the id
                                // matches the current account, the earlier object stays current
                                // even though OK carries the new one.
                                updateAccount(it)
                            }
                        }
                    }
                }
            }
            return SignInResult.OK(account)
        } catch (e: ApiException) {
            if (e.code == ErrorCode.INVALID_CREDENTIALS)
                return SignInResult.BadCredentials
            // tryNumber starts at 0. The first RETRY_LOGIN retries with 1 and the second with 2.
            // The third sees 2 > 1 and reports BadCredentials, so there are at most three
            // attempts.
            if (e.code == ErrorCode.RETRY_LOGIN) {
                if( tryNumber > 1)
                    return SignInResult.BadCredentials
                return signIn(login, password, tryNumber + 1)
            }
            // Other error codes are logged and returned as Error rather than thrown.
            error { "unexpected api error: $e" }
            return SignInResult.Error("unexpected api error: $e")
        } catch(e: Exception) {
            // Any other Exception also becomes Error, so callers branch on the result.
            exception { "unexpected error: $e" }
            return SignInResult.Error("unexpected error: $e")
        }
    }

    /**
     * Asks the server for its view of the session, signs out whenever that view disagrees with the
     * local account, and returns the resulting state.
     */
    suspend fun refreshStatus(): ServiceState {
        val status = BossDecoder.decodeFrom<CheckStatusResult>(
            connection.await().call(UassCommand.CHECK_STATUS.name, bossStructOf())
        )
        info { "refresh status: $status" }
        // Copied to a val so it can be smart-cast, because currentAccount is a mutable property.
        val current = currentAccount
        if (current != null) {
            // Both sides have an account but the ids differ, e.g. local 5 and remote 7. It signs
            // out and returns at once, skipping the checks below.
            status.accountInfo?.let { ai ->
                if( ai.id != current.accountInfo.id ) {
                    warning { "mismatch between local and remote account ids: current signed out" }
                    signOut()
                    return stateFlow.value
                }
            }
        }
        // Re-reads currentAccount. Matching ids and both-null fall through unchanged. A remote
        // account with no local one is still signed out on the server.
        if (currentAccount == null && status.accountInfo != null) {
            warning { "no local account but remote has account: current signed out" }
            signOut()
        }
        else if( currentAccount != null && status.accountInfo == null) {
            info { "local account but remote has no account: current signed out" }
            signOut()
        }
        return stateFlow.value
    }

    /**
     * Replaces the current account and updates the service state accordingly.
     */
    internal suspend fun updateAccount(newAccount: UserAccount?) {
        // Equality is by server id, so null-to-null and same-id updates return here without
        // clearing data or emitting anything.
        if (currentAccount == newAccount) return
        if (newAccount != null) {
            // Switching between two different accounts passes through NotSignedIn before the new
            // SignedIn. A StateFlow collector may or may not see that intermediate value.
            if (currentAccount != null) {
                clearUserData()
                currentAccount = null
                states.value = ServiceState.NotSignedIn
            }
        } else {
            currentAccount = null
            clearUserData()
            states.value = ServiceState.NotSignedIn
            return
        }
        currentAccount = newAccount
        states.value = ServiceState.SignedIn(newAccount)
    }

    /**
     * Called when the local user data should be cleared; currently does nothing.
     */
    suspend fun clearUserData() {}

    /**
     * Sign out of the current session and reset the current account.
     */
    suspend fun signOut() {
        // The reply is decoded and discarded. If this call throws, the TSK is not cleared and the
        // local account remains.
        BossDecoder.decodeFrom<BossStruct>(connection.await().call(UassCommand.SIGN_OUT.name, bossStructOf()))
        connection.await().clearTSK()
        updateAccount(null)
    }

    /**
     * The GET_CURRENCIES loader is passed to currencyCache.get, and all three currency accessors
     * read through it.
     */
    private suspend fun getCurrencyData() = currencyCache.get {
        BossDecoder.decodeFrom<GetCurrenciesResult>(
            connection.await().call(UassCommand.GET_CURRENCIES.name, bossStructOf())
        )
    }

    suspend fun getCurrencies(): List<Currency> = getCurrencyData().currencies

    suspend fun getBaseCurrency(): Currency = getCurrencyData().baseCurrency

    /**
     * first has no default, so this throws NoSuchElementException when no currency has the code.
     */
    suspend fun currencyWithCode(code: String): Currency = getCurrencies().first { it.code == code }

    /**
     * Delete the test user with the given login name.
     */
    suspend fun deleteTestUser(loginName: String): Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.DELETE_TEST_USER.name, bossStructOf("loginName" to loginName))
        ).required("result")


    /**
     * Request for a password, the information object will be given as a reason
     */
    internal suspend fun <T>requestPassword(reason: PasswordRequestReason, context: String?, passwordHandler: suspend (PasswordSpec) -> T):T {
        // Publishing the request as the state lets collectors of state ask for the password. The
        // handler goes to waitResult, and its result is returned.
        val request = PasswordRequest(reason, context, connection.await())
        states.value = request
        try {
            return request.waitResult(passwordHandler)
        } finally {
            // Runs on success, error or cancellation, and rebuilds the state from currentAccount
            // instead of restoring the previous value.
            states.value = currentAccount?.let { ServiceState.SignedIn(it) }?: ServiceState.NotSignedIn
        }
    }


}
