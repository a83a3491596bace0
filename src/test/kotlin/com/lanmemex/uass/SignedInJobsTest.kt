/*
 * Runs signed-in operations against the test server: creating, listing and deleting accounts, test
 * imports, transfers to one's own account and to another user, and registering Ethereum addresses
 * by signature. Two users are registered once for the class with the password "secret". Each test
 * signs in as the user it needs, so the latest sign-in decides whom the shared GuestAPI acts for.
 * Balances persist on the shared server, so each test that checks amounts uses a currency no other
 * test in the class touches.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.LocalTransferArgs
import com.lanmemex.uass.shared.TransferArgs
import com.lanmemex.uass.shared.cmdTransferToLoginName
import com.lanmemex.uass.shared.cmdTransferToMyAccount
import kotlinx.coroutines.runBlocking
import net.sylerio.mptools.bd
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SignedInJobsTest {

    companion object {
        private val other = uniqueLogin("other")
        private val user = uniqueLogin("user")

        /**
         * Runs once when the class is loaded, before any test. registerUser starts the server
         * first if needed.
         */
        init {
            runBlocking {
                registerUser(other)
                registerUser(user)
            }
        }
    }

    /**
     * Signs in with the password registerUser used, failing the test unless the result is OK.
     */
    private suspend fun signIn(login: String) = assertIs<SignInResult.OK>(GuestAPI.signIn(login, "secret")).account

    /**
     * Maps account id to balance for one currency code. accounts() is assumed non-null here, so a
     * null answer fails the test with a NullPointerException.
     */
    private suspend fun UserAccount.balances(code: String) =
        accounts()!!.accounts.filter { it.currencyCode == code }.associate { it.id to it.balance }

    /**
     * Keys.getAddress leaves off the 0x prefix, so it is added here to match the address form the
     * rest of the test passes around.
     */
    private fun ECKeyPair.address() = "0x" + Keys.getAddress(this)

    /**
     * Signs with the Ethereum personal-message prefix and joins r, s and v into one hex string.
     * With the usual one-byte v that is 65 bytes, with v as the last byte.
     */
    private fun ECKeyPair.sign(message: String) =
        Sign.signPrefixedMessage(message.toByteArray(), this).let { Numeric.toHexString(it.r + it.s + it.v) }

    @Test
    fun `accounts are created, listed by currency and deleted`() = runBlocking<Unit> {
        val account = signIn(user)
        val btc = GuestAPI.currencyWithCode("BTC")
        val first = account.createAccount(btc, "first")!!
        val second = account.createAccount(btc, "second")!!
        val third = account.createAccount(btc, "third")!!
        assertEquals(listOf("BTC", "BTC"), listOf(first.currencyCode, second.currencyCode))
        assertEquals(0.bd, first.balance)
        assertEquals(listOf(second, third, first), account.accounts()!!.byCurrency(btc))

        account.deleteAccount(second)
        assertFalse(account.accounts()!!.accounts.any { it.id == second.id })
    }

    @Test
    fun `test import adds to the balance`() = runBlocking<Unit> {
        val account = signIn(user)
        val tst = GuestAPI.currencyWithCode("TST")
        account.testImport(tst, 100.bd)
        account.testImport(tst, "1.5".bd)
        // Both imports land in one account, so a single balance is expected: 100 + 1.5 = 101.5.
        assertEquals(listOf("101.5".bd), account.accounts()!!.byCurrency(tst).map { it.balance })
    }

    @Test
    fun `money moves between own accounts, never more than there is`() = runBlocking<Unit> {
        val account = signIn(user)
        val eth = GuestAPI.currencyWithCode("ETH")
        account.testImport(eth, 10.bd)
        // single() holds because the import above made this user's only ETH account.
        val from = account.accounts()!!.byCurrency(eth).single()
        val to = account.createAccount(eth, "savings")!!

        // The call takes no UserAccount, so it relies on the sign-in above for whose accounts are
        // used.
        cmdTransferToMyAccount(LocalTransferArgs(from.id, to.id, 4.bd))
        assertEquals(mapOf(from.id to 6.bd, to.id to 4.bd), account.balances("ETH"))

        // Moving 7 out of the remaining 6 must fail with INSUFFICIENT_FUNDS and leave both
        // balances at 6 and 4.
        val e = assertFailsWith<ApiException> { cmdTransferToMyAccount(LocalTransferArgs(from.id, to.id, 7.bd)) }
        assertEquals(ErrorCode.INSUFFICIENT_FUNDS, e.code)
        assertEquals(mapOf(from.id to 6.bd, to.id to 4.bd), account.balances("ETH"))
    }

    @Test
    fun `money reaches another user by login name`() = runBlocking<Unit> {
        val usd = GuestAPI.currencyWithCode("USD")
        val account = signIn(user)
        account.testImport(usd, 5.bd)
        val from = account.accounts()!!.byCurrency(usd).single()
        // The recipient is named by login. Afterwards 5 − 2 = 3 stays with the sender, and signing
        // in as the other user below finds a single USD balance of 2.
        cmdTransferToLoginName(TransferArgs(from.id, other, 2.bd, "a gift"))
        assertEquals(listOf(3.bd), account.balances("USD").values.toList())

        assertEquals(listOf(2.bd), signIn(other).balances("USD").values.toList())
    }

    @Test
    fun `an address is registered by its owner's signature and listed`() = runBlocking<Unit> {
        val account = signIn(user)
        val owner = Keys.createEcKeyPair()
        // The message to sign is made on request for this address. The test relies only on the
        // message containing the address.
        val message = EthereumAdapter.signatureMessageForAddress(owner.address())
        assertTrue(owner.address() in message)

        // A signature over the right message by a key that does not own the address is refused as
        // InvalidOwnershipSignature.
        assertFailsWith<InvalidOwnershipSignature> {
            account.ethereum.addSignedAddress("wrong", owner.address(), Keys.createEcKeyPair().sign(message))
        }
        val unasked = Keys.createEcKeyPair()
        // A signature over a message never asked for, for an address that never requested one, is
        // refused as InvalidOwnershipSignedMessage.
        assertFailsWith<InvalidOwnershipSignedMessage> {
            account.ethereum.addSignedAddress("unasked", unasked.address(), unasked.sign("some message"))
        }
        account.ethereum.addSignedAddress("mine", owner.address(), owner.sign(message))
        assertEquals(listOf(owner.address()), account.ethereum.getRegisteredAddresses())

        val another = signIn(other)
        // A fresh message is requested after signing in as the other user, and the real owner
        // signs it. The refusal can then only come from the address already being held by the
        // first user.
        val again = EthereumAdapter.signatureMessageForAddress(owner.address())
        assertFailsWith<AddressInUseError> {
            another.ethereum.addSignedAddress("theirs", owner.address(), owner.sign(again))
        }
        assertEquals(emptyList(), another.ethereum.getRegisteredAddresses())
    }
}
