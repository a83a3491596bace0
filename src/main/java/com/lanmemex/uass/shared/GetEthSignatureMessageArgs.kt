/*
 * Serializable request that carries an address together with its Currency.Realm.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
class GetEthSignatureMessageArgs(
    val address: String,
    val realm: Currency.Realm,
)
