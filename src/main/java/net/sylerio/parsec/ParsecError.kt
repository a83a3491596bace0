package net.sylerio.parsec

import kotlinx.serialization.Serializable

/**
 * The error part of a [ParsecResult]: an error code name and its text.
 */
@Serializable
data class ParsecError(val code: String, val text: String)
