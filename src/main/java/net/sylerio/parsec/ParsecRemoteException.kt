/*
 * Builds an error whose code is passed in by the caller, unlike the fixed inner_error code.
 */
package net.sylerio.parsec

class ParsecRemoteException(code: String, text: String) : ParsecException(code, text)
