/*
 * Serializable argument holder carrying an SCKAddress byte array and a testMode flag that defaults
 * to false.
 */
package net.sylerio.parsec

import kotlinx.serialization.Serializable

@Serializable
class RequestSckArgs(val SCKAddress: ByteArray, val testMode: Boolean = false)
