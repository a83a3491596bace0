/*
 * Registers the login given on the command line, or signs in with it when the name is already
 * taken, against the server at the default localServerUrl. It then prints the service state and
 * the currencies, creates a USD account, test-imports 12.5 USD, prints the user's accounts and
 * signs out.
 */
package com.lanmemex.uass.example

import com.lanmemex.uass.GuestAPI
import com.lanmemex.uass.RegistrationResult
import com.lanmemex.uass.SignInResult
import com.lanmemex.uass.UserAccount
import kotlinx.coroutines.runBlocking
import net.sylerio.mptools.bd

/**
 * A caller's part, against the server at the default `localServerUrl`:
 * `Example LOGIN PASSWORD INVITE_CODE`.
 */
fun main(args: Array<String>) = runBlocking {
    // Destructuring reads the first three arguments. With fewer than three the array access
    // throws, and any extra arguments are ignored.
    val (login, password, inviteCode) = args
    // A free name means a new user. A taken name is tried as an existing user with the same
    // password, and then the invite code goes unused. Either failure ends main through error().
    val account: UserAccount = if (GuestAPI.isLoginNameAvailable(login)) {
        when (val result = GuestAPI.register(login, password, inviteCode)) {
            is RegistrationResult.OK -> result.account
            else -> error("registration failed: $result")
        }
    } else {
        when (val result = GuestAPI.signIn(login, password)) {
            is SignInResult.OK -> result.account
            else -> error("sign in failed: $result")
        }
    }
    println("state: ${GuestAPI.state.value}")
    println("currencies: ${GuestAPI.getCurrencies()}, base ${GuestAPI.getBaseCurrency()}")
    val currency = GuestAPI.currencyWithCode("USD")
    // createAccount can give null, as the tests' `!!` shows, and then null is printed.
    println("created: ${account.createAccount(currency, "example")}")
    account.testImport(currency, "12.5".bd)
    // If accounts() gives null, nothing is printed.
    account.accounts()?.accounts?.forEach { println("account ${it.id} ${it.name}: ${it.balance.toPlainString()} ${it.currencyCode}") }
    account.signOut()
    println("state: ${GuestAPI.state.value}")
}
