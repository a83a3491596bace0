/*
 * Replacement for unikrypto's keyring (not served by any registry): named private keys.
 */
package net.sylerio.unikrypto

import kotlinx.serialization.Serializable

@Serializable
class Keyring(val keys: Map<String, @Serializable(with = IdentifiableKeySerializer::class) PrivateKey>) {
    constructor(vararg keys: Pair<String, PrivateKey>) : this(mapOf(*keys))
}
