/*
 * Declares an open EthereumError subtype whose message has a default when none is given.
 */
package com.lanmemex.uass

open class AddressInUseError(text: String = "ownership signature is not valid") : EthereumError(text)
