/*
 * Registers a new account. Key generation and password key derivation run concurrently in the
 * caller's coroutine scope. The keyring and login key are encrypted with the password keys, and
 * the signed register command goes over the shared guest connection. On success the resulting
 * account is stored in GuestAPI, and server rejections are mapped to RegistrationResult cases.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.RegisterArgsPayload
import com.lanmemex.uass.shared.SignedRecordArgs
import com.lanmemex.uass.shared.UassCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import net.sylerio.unikrypto.Keyring

internal class GuestAPIRegister2(
    val rounds: Int,
    val login: String,
    val inviteCode: String?,
    val testMode: Boolean,
    val password: String
) {
    suspend operator fun CoroutineScope.invoke(): RegistrationResult {
        // Both keys start generating at once, alongside the derivation below, so the slow steps
        // overlap instead of running one after another.
        val deferredLoginKey = async { generateLoginKey() }
        val deferredMainKey = async { generateMainKey() }
        val dParams = DerivationParams.random(rounds)
        val deferredPasswordKeys = async { derivePasswordKeys(password, dParams) }
        // These awaits sit outside the try, so a failure in password derivation or main key
        // generation propagates to the caller instead of becoming RegistrationResult.Error.
        val pk = deferredPasswordKeys.await()
        val kr = Keyring(
            "main" to deferredMainKey.await()
        )
        try {
            val loginKey = deferredLoginKey.await()
            val encryptedKeyring = pk.encryptKeyring(kr)
            val registerArgs = RegisterArgsPayload(
                loginName = login,
                token = pk.token,
                encryptedLoginObject = pk.encryptLoginObject(deferredLoginKey.await()),
                encryptedKeyring = encryptedKeyring,
                publicKey = deferredMainKey.await().publicKey,
                derivationParams = dParams,
                inviteCode = inviteCode,
                testMode = testMode
            )

            // The arguments are signed with the login key together with the session's TSK
            val r: AccountInfo = UassCommand.AUTH_REGISTER.call(
                GuestAPI.connection,
                SignedRecordArgs(
                    loginKey,
                    registerArgs,
                    GuestAPI.connection.await().getTSKOrException()
                )
            )
            // Reached only after the server returns the account info, so GuestAPI is updated only
            // when registration succeeds.
            val account = UserAccount(r, kr, pk, encryptedKeyring)
            GuestAPI.updateAccount(account)
            return RegistrationResult.OK(account)
        } catch (e: ApiException) {
            // Two server codes get dedicated results, and any other code keeps the server text and
            // the exception.
            return when (e.code) {
                ErrorCode.LOGIN_NAME_UNAVAILABLE -> RegistrationResult.LoginUnavailable
                ErrorCode.INVALID_INVITE_CODE -> RegistrationResult.InvalidInviteCode
                else -> RegistrationResult.Error(e.text, e)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return RegistrationResult.Error("unexpected exception: $e")
        }
    }
}
