/*
 * Outcome of register: OK holds the account, three objects reject the login or invite code, and
 * Error holds text and an optional cause.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.ApiException

sealed class RegistrationResult {
    class OK(val account: UserAccount) : RegistrationResult()
    object LoginUnavailable : RegistrationResult()
    object LoginInvalid : RegistrationResult()
    object InvalidInviteCode : RegistrationResult()
    class Error(val text: String, val cause: ApiException? = null) : RegistrationResult()
}
