/*
 * Ethereum error for an invalid ownership message, with overridable default text.
 */
package com.lanmemex.uass

open class InvalidOwnershipSignedMessage(text: String = "ownership message is invalid") :
    EthereumError(text)
