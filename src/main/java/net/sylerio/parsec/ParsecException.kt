package net.sylerio.parsec

/**
 * A parsec failure with its protocol error code.
 */
open class ParsecException(val code: String, val text: String) : Exception("($code): $text")
