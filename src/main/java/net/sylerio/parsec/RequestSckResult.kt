/*
 * Serializable result pairing a context byte array with a POWTask, which must itself be
 * serializable.
 */
package net.sylerio.parsec

import kotlinx.serialization.Serializable

@Serializable
class RequestSckResult(val context: ByteArray, val POWTask: POWTask)
