/*
 * Replacement for unikrypto's hashing (not served by any registry), handed on to the JDK.
 */
package net.sylerio.unikrypto

import java.security.MessageDigest

enum class HashAlgorithm(val jdkName: String) {
    SHA3_256("SHA3-256")
}

/**
 * The digest of all the parts, one after another.
 */
fun digest(hashAlgorithm: HashAlgorithm, vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance(hashAlgorithm.jdkName).run {
        parts.forEach { update(it) }
        digest()
    }
