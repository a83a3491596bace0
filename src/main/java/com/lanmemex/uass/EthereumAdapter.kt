package com.lanmemex.uass

import com.lanmemex.uass.shared.AddEthAddressArgs
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.GetEthSignatureMessageArgs
import com.lanmemex.uass.shared.GetEthSignatureMessageResult
import com.lanmemex.uass.shared.SimpleResult
import com.lanmemex.uass.shared.UassCommand

import kotlinx.coroutines.CompletableDeferred

import net.sylerio.parsec.ParsecSession

/**
 * Registers Ethereum-style addresses for the given account through the guest API connection rather
 * than an authenticated session.
 */
class EthereumAdapter(val account: UserAccount) {

    companion object {
        private val api = GuestAPI

        /**
         * The guest API connection.
         */
        val connection: CompletableDeferred<ParsecSession>
            get() = api.connection

        /**
         * Obtain the message that need to be signed with the client ethereum account to associate it with the
         * current client we are working for. After the message is signed, [addSignedAddress] could be used
         *  to register the address
         */
        suspend fun signatureMessageForAddress(fromAddress: String, realm: Currency.Realm = Currency.Realm.ETHEREUM): String =
            UassCommand.GET_ETH_SIGNATURE_MESSAGE
                .call<GetEthSignatureMessageArgs, GetEthSignatureMessageResult>(
                    connection, GetEthSignatureMessageArgs(fromAddress, realm)
                ).message

    }

    /**
     * Registers an address whose ownership is proven by a message from signatureMessageForAddress.
     * Only the three ownership-related API error codes are translated; every other ApiException is
     * rethrown unchanged.
     */
    suspend fun addSignedAddress(
        name: String,
        address: String,
        signatureMessage: String,
        realm: Currency.Realm = Currency.Realm.ETHEREUM
    ) {
        // Translation happens only for ApiException, so connection or other failures propagate as
        // they are.
        try {
            val rr = UassCommand.ADD_ETH_ADDRESS
                .call<AddEthAddressArgs, EmptyResult>(
                    connection,
                    AddEthAddressArgs(name, address, signatureMessage, realm)
                )
            // The result is an EmptyResult, so this only prints it.
            println(rr)
        } catch (x: ApiException) {
            when (x.code) {
                ErrorCode.ADDRESS_IN_USE ->
                    throw AddressInUseError("this address is already tracked by other user")

                ErrorCode.INVALUD_ETH_SIGNATURE ->
                    throw InvalidOwnershipSignature(
                        "bad signature"
                    )

                // Raised when the server rejects the signed message itself, as distinct from a bad
                // signature over it.
                ErrorCode.INVALID_ETH_SIGNED_MESSAGE ->
                    throw InvalidOwnershipSignedMessage(
                        "bad (changed?) message"
                    )

                else -> throw x
            }
        }
    }

    /**
     * The addresses this user registered, as the server lists them.
     */
    suspend fun getRegisteredAddresses(): List<String> =
        UassCommand.GET_ETH_ADDRESSES.call<SimpleResult<List<String>>>(connection, arrayOf()).result
}
