package net.sylerio.parsec

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * TSK payload, with the provided expiration date
 */
@Serializable
data class TSKResultPayload(
    @SerialName("TSKExpiresAt")
    val sessionExpiresAt: Instant,
    val TSK: ByteArray
)
