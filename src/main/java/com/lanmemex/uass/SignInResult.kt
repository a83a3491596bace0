/*
 * Outcome of signIn: OK with the account, BadCredentials, or Error text.
 */
package com.lanmemex.uass

sealed class SignInResult {
    class OK(val account: UserAccount) : SignInResult()
    object BadCredentials : SignInResult()
    class Error(val text: String) : SignInResult()
}
