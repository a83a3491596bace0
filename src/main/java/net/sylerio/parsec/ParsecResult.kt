/*
 * Serializable envelope with optional result and error fields, each defaulting to null when
 * missing from the input.
 */
package net.sylerio.parsec

import kotlinx.serialization.Serializable

@Serializable
@PublishedApi
internal data class ParsecResult<T>(
    val result: T? = null,
    val error: ParsecError? = null
)
