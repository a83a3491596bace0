/*
 * Serializable holder for a name, address, signature and Currency.Realm value.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
class AddEthAddressArgs(
    val name: String,
    val address: String,
    val signature: String,
    val realm: Currency.Realm
)
