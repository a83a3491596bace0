/*
 * Builds an error whose code is always the fixed string inner_error.
 */
package net.sylerio.parsec

class ParsecInnerException(text: String): ParsecException("inner_error",text)
