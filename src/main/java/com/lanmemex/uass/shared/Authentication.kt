/*
 * Hashes seed, token, seed, token, in that order, with SHA3-256.
 */
package com.lanmemex.uass.shared

import net.sylerio.unikrypto.HashAlgorithm
import net.sylerio.unikrypto.digest

fun seedToken(seed: ByteArray,token: ByteArray) = digest(
    HashAlgorithm.SHA3_256, seed, token, seed, token)
