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
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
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
 * Guest API access. Initialize with [setup] and use connection property to get the current connection.
 *
 * @property connection complete with the [ParsecSession] once connected.
 * @property stateFlow updates with current authentication state, see [ServiceState] branches.
 */
object GuestAPI : LogTag("GtAPI") {

    val connection = CompletableDeferred<ParsecSession>()

    private val states = MutableStateFlow<ServiceState>(ServiceState.NotSignedIn)
    val stateFlow = states.asStateFlow()

    private var currentAccount: UserAccount? = null

    private val currencyCache = CachedExpression<GetCurrenciesResult>()

    fun setup(initializer: ParsecSession.Builder.() -> Unit) {
        val s = ParsecSession { initializer() }
        // The deferred can complete only once, so reconnects of the same session do not replace
        // the value; callers waiting on connection block until the first connect.
        s.onConnected { connection.complete(s) }
    }

    /**
     * Checks whether the login name is available.
     */
    suspend fun isLoginNameAvailable(login: String): Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.CHECK_NAME_AVAILABLE.name, bossStructOf("loginName" to login))
        ).required("loginNameAvailable")

    /**
     * Returns the server's isValid flag for the code; a missing key fails through required.
     */
    suspend fun isValidInviteCode(code: String): Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.CHECK_INVITE_CODE.name, bossStructOf("inviteCode" to code))
        ).required("isValid")

    suspend fun register(
        login: String,
        password: String,
        inviteCode: String? = null,
        rounds: Int = 75000,
        testMode: Boolean = false
    ): RegistrationResult = coroutineScope {
        // Wrapping the call in coroutineScope means that if any child coroutine started during
        // registration fails, the whole registration fails and the other children are cancelled.
        registerInScope(rounds, login, inviteCode, testMode, password)
    }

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
        try {
            // This session supplies the TSK for the signed record below, so the TSK must come from
            // the same connection that handles the calls.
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
                                    login = login,
                                    seedToken = pp.seedToken(result.tokenSeed)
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
                                updateAccount(it)
                            }
                        }
                    }
                }
            }
            // updateAccount has already been called by this point, so stateFlow shows SignedIn
            // before the result is returned.
            return SignInResult.OK(account)
        } catch (e: ApiException) {
            if (e.code == ErrorCode.INVALID_CREDENTIALS)
                return SignInResult.BadCredentials
            if (e.code == ErrorCode.RETRY_LOGIN) {
                // tryNumber starts at 0 and the check runs before recursing, so up to three
                // sign-in attempts are made in total (tries 0, 1 and 2); a RETRY_LOGIN on the
                // third attempt is reported as bad credentials rather than retried again.
                if( tryNumber > 1)
                    return SignInResult.BadCredentials
                return signIn(login, password, tryNumber + 1)
            }
            error { "unexpected api error: $e" }
            return SignInResult.Error("unexpected api error: $e")
        } catch(e: Exception) {
            exception { "unexpected error: $e" }
            return SignInResult.Error("unexpected error: $e")
        }
    }

    suspend fun refreshStatus(): ServiceState {
        val status = BossDecoder.decodeFrom<CheckStatusResult>(
            connection.await().call(UassCommand.CHECK_STATUS.name, bossStructOf())
        )
        info { "refresh status: $status" }
        val current = currentAccount
        if (current != null) {
            status.accountInfo?.let { ai ->
                if( ai.id != current.accountInfo?.id ) {
                    warning { "mismatch between local and remote account ids: current signed out" }
                    signOut()
                    // Returns immediately after a mismatch sign-out so the checks below do not run
                    // against the now-cleared local account and sign out a second time.
                    return stateFlow.value
                }
            }
        }
        // Any disagreement about whether an account exists resolves by signing out locally, so the
        // client never stays signed in without a matching remote account.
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
        // Equal accounts (by the class's equals) are a no-op, so re-applying the same account does
        // not clear user data or emit a state change.
        if (currentAccount == newAccount) return
        if (newAccount != null) {
            // When switching accounts, state passes through NotSignedIn with user data cleared
            // before the new account is set, so observers never see one account's data under the
            // other's SignedIn state.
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
        // Reached only with a non-null account; the null case returns earlier.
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
        // The server is told first; if that call throws, the TSK and local account are left
        // unchanged.
        BossDecoder.decodeFrom<BossStruct>(connection.await().call(UassCommand.SIGN_OUT.name, bossStructOf()))
        // The TSK is dropped before the account is reset, since sign-in uses it as the nonce for
        // the signed record.
        connection.await().clearTSK()
        updateAccount(null)
    }

    /**
     * The currency list is fetched once and then served from the cache, so repeated currency
     * lookups do not cost a server call each.
     */
    private suspend fun getCurrencyData() = currencyCache.get {
        BossDecoder.decodeFrom<GetCurrenciesResult>(
            connection.await().call(UassCommand.GET_CURRENCIES.name, bossStructOf())
        )
    }

    suspend fun getCurrencies(): List<Currency> = getCurrencyData().currencies

    suspend fun getBaseCurrency(): Currency = getCurrencyData().baseCurrency

    /**
     * Throws NoSuchElementException when no currency has the given code.
     */
    suspend fun currencyWithCode(code: String): Currency = getCurrencies().first { it.code == code }

    /**
     * Delete the test user with the given login name.
     */
    suspend fun deleteTestUser(loginName: String): Boolean =
        BossDecoder.decodeFrom<BossStruct>(
            connection.await().call(UassCommand.DELETE_TEST_USER.name, bossStructOf("loginName" to loginName))
        ).required("result")

}
