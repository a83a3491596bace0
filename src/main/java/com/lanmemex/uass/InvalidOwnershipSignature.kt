/*
 * Ethereum error for an invalid ownership signature, with overridable default text.
 */
package com.lanmemex.uass

open class InvalidOwnershipSignature(text: String = "ownership signature is not valid") :
    EthereumError(text)
