/*
 * Exercises GuestAPI calls that need no signed-in user against the in-process test server:
 * registration, sign-in, sign-out, status refresh, the cached currency list, test-user deletion
 * and password requests. Every test shares one server and one GuestAPI state. Logins therefore
 * come from uniqueLogin, and each test checks state only right after its own calls.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.UassCommand
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.sylerio.boss_serialization_mp.bossStructOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class GuestJobsTest {

    init {
        // The call itself does nothing. Touching the object runs its initializer, which starts the
        // server and points localServerUrl at it before GuestAPI connects.
        TestServer.start()
    }

    @Test
    fun `register signs in, a taken name and a bad invite are refused`() = runBlocking<Unit> {
        val login = uniqueLogin("reg")
        assertTrue(GuestAPI.isLoginNameAvailable(login))
        // registerUser registers in test mode with 10 derivation rounds, which keeps key
        // derivation fast, and returns the account that is now signed in.
        val account = registerUser(login)
        assertEquals(login, account.loginName)
        // Registering also signs the user in, and state and stateFlow must report the same value.
        assertEquals(ServiceState.SignedIn(account), GuestAPI.state.value)
        assertEquals(ServiceState.SignedIn(account), GuestAPI.stateFlow.value)
        assertFalse(GuestAPI.isLoginNameAvailable(login))

        // assertSame works because each refusal is a single object. The name is refused although
        // the invite is valid, and the next line refuses a bad invite for a free name.
        assertSame(RegistrationResult.LoginUnavailable, GuestAPI.register(login, "x", INVITE, 10))
        assertSame(RegistrationResult.InvalidInviteCode, GuestAPI.register(uniqueLogin("reg"), "x", "bad-code", 10))
    }

    @Test
    fun `sign in takes the right password only`() = runBlocking<Unit> {
        val login = uniqueLogin("signin")
        // The user is signed out right after registering, so the failed sign-in below starts from
        // NotSignedIn.
        registerUser(login, "right").signOut()

        assertSame(SignInResult.BadCredentials, GuestAPI.signIn(login, "wrong"))
        assertSame(ServiceState.NotSignedIn, GuestAPI.state.value)
        val result = assertIs<SignInResult.OK>(GuestAPI.signIn(login, "right"))
        assertEquals(login, result.account.loginName)
        assertEquals(ServiceState.SignedIn(result.account), GuestAPI.state.value)
    }

    @Test
    fun `sign out ends the server session and clears the TSK`() = runBlocking<Unit> {
        val account = registerUser()
        val tsk = GuestAPI.connection.await().getTSKOrException()
        account.signOut()
        assertSame(ServiceState.NotSignedIn, GuestAPI.state.value)
        assertSame(ServiceState.NotSignedIn, GuestAPI.refreshStatus())
        // Reading the TSK again after sign-out must give a different key, so sign-out made the
        // session drop its old one.
        assertFalse(tsk.contentEquals(GuestAPI.connection.await().getTSKOrException()))
    }

    @Test
    fun `refresh status signs out locally when the server session has no account`() = runBlocking<Unit> {
        val account = registerUser()
        assertEquals(ServiceState.SignedIn(account), GuestAPI.refreshStatus())
        // SIGN_OUT goes straight through the session, not through GuestAPI. The client still
        // believes it is signed in until refreshStatus asks the server and finds no account.
        GuestAPI.connection.await().call(UassCommand.SIGN_OUT.name, bossStructOf())
        assertSame(ServiceState.NotSignedIn, GuestAPI.refreshStatus())
    }

    @Test
    fun `currencies are fetched once and found by code`() = runBlocking<Unit> {
        val currencies = GuestAPI.getCurrencies()
        assertTrue(GuestAPI.getBaseCurrency() in currencies)
        // The same instance on the second call shows the list is cached, not fetched again.
        assertSame(currencies, GuestAPI.getCurrencies())
        assertEquals("ETH", GuestAPI.currencyWithCode("ETH").code)
        assertFailsWith<NoSuchElementException> { GuestAPI.currencyWithCode("NOPE") }
    }

    @Test
    fun `only a test user is deleted, and its name is free again`() = runBlocking<Unit> {
        val login = uniqueLogin("test")
        registerUser(login)
        // registerUser sets testMode, so this user can be deleted. The register call below passes
        // no testMode, and its user is refused deletion.
        assertTrue(GuestAPI.deleteTestUser(login))
        assertTrue(GuestAPI.isLoginNameAvailable(login))

        val real = uniqueLogin("real")
        assertIs<RegistrationResult.OK>(GuestAPI.register(real, "secret", INVITE, rounds = 10))
        assertFalse(GuestAPI.deleteTestUser(real))
    }

    @Test
    fun `a password request ends with an accepted password or a cancel`() = runBlocking<Unit> {
        val before = GuestAPI.state.value
        // requestPassword suspends until a password is accepted or the request is cancelled, so it
        // runs in its own coroutine while the test plays the user.
        val answer = async {
            GuestAPI.requestPassword(PasswordRequestReason.UNLOCK, "test") {
                if (it.password != "right") throw IllegalArgumentException("wrong password")
                42
            }
        }
        // The pending request is published as the service state. Waiting on state.first picks it
        // up once it appears.
        val request = GuestAPI.state.first { it is ServiceState.PasswordRequest } as ServiceState.PasswordRequest
        assertEquals(PasswordRequestReason.UNLOCK, request.reason)
        // The handler throws for the wrong password, and its message comes back as the error. The
        // request stays open for another try.
        assertEquals("wrong password", assertNotNull(request.tryPassword("wrong")).message)
        assertNull(request.tryPassword("right"))
        assertEquals(42, answer.await())
        // Once the request ends, either way, the state returns to what it was before the request.
        assertEquals(before, GuestAPI.state.value)

        val cancelled = async { GuestAPI.requestPassword(PasswordRequestReason.UNLOCK, null) { 0 } }
        (GuestAPI.state.first { it is ServiceState.PasswordRequest } as ServiceState.PasswordRequest).cancel()
        assertFailsWith<CancellationException> { cancelled.await() }
        assertEquals(before, GuestAPI.state.value)
    }
}
