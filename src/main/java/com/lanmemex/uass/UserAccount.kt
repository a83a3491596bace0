/*
 * Wraps the AccountInfo returned by sign-in and exposes its fields as read-through properties,
 * plus account commands sent over the shared GuestAPI connection. Instances compare by server id,
 * which GuestAPI.updateAccount relies on to skip publishing the same user again.
 */
package com.lanmemex.uass

import com.lanmemex.uass.client.PasswordKeys
import com.lanmemex.uass.shared.AccountIdArgs
import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.ApiAccount
import com.lanmemex.uass.shared.ApiTestImportArgs
import com.lanmemex.uass.shared.CreateAccountArgs
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.GetAccountsResult
import com.lanmemex.uass.shared.cmdCreateAccount
import com.lanmemex.uass.shared.cmdDeleteAccount
import com.lanmemex.uass.shared.cmdGetAccounts
import com.lanmemex.uass.shared.cmdTestImport
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.coroutines.CompletableDeferred
import net.sylerio.parsec.ParsecSession
import net.sylerio.unikrypto.Keyring

class UserAccount(
    internal val accountInfo: AccountInfo,
    private var _keyring: Keyring?,
    passwordKeys: PasswordKeys,
    encryptedLoginObject: ByteArray
) {

    /**
     * Created on first access and then reused for this account.
     */
    val ethereum: EthereumAdapter by lazy { EthereumAdapter(this) }

    /**
     * Delegating to the property reference reads accountInfo on every access instead of copying
     * the value.
     */
    val isAdmin: Boolean by accountInfo::isAdmin

    val isBlocked: Boolean by accountInfo::isBlocked

    val canUseExchange: Boolean by accountInfo::canUseExchange

    /**
     * Login name given at registration.
     */
    val loginName: String by accountInfo::loginName

    /**
     * Server uniqie user id
     */
    val userId: Long by accountInfo::id

    /**
     * A [ParsecSession] connection to use to send commands to server.
     */
    val connection: CompletableDeferred<ParsecSession> by GuestAPI::connection

    companion object {
        /**
         * The same deferred as the instance property, reachable without an account.
         */
        val connection: CompletableDeferred<ParsecSession> by GuestAPI::connection
    }

    /**
     * Calls GuestAPI.signOut, which ends whatever session is current, not this object
     * specifically.
     */
    suspend fun signOut() {
        GuestAPI.signOut()
    }

    suspend fun testImport(currency: Currency, amount: BigDecimal) {
        cmdTestImport(ApiTestImportArgs(currency.code,amount))
    }

    suspend fun accounts(): GetAccountsResult? {
        return cmdGetAccounts()
    }

    suspend fun deleteAccount(account: ApiAccount): EmptyResult? {
        return cmdDeleteAccount(AccountIdArgs(account.id))
    }

    suspend fun createAccount(currency: Currency,name: String) : ApiAccount? {
        return cmdCreateAccount(CreateAccountArgs(currency.code,name))
    }

    /**
     * Accounts compare equal, and hash, by server id alone.
     */
    override fun equals(other: Any?): Boolean {
        // Only the id is compared, so two objects for one user with different keys are equal.
        // hashCode uses the same id to stay consistent.
        return other is UserAccount && other.accountInfo.id == accountInfo.id
    }

    override fun hashCode(): Int = accountInfo.id.hashCode()
}
