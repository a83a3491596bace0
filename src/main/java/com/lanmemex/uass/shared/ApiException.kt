/*
 * Wraps an ErrorCode and client-facing text in an exception, with an optional cause, and builds
 * the message as "(code): text". The companion helpers all return Nothing, so callers can use them
 * as expressions. Some pass through ErrorCode.raise and others throw directly. throwIfKnown turns
 * a code name and text back into an exception.
 */
package com.lanmemex.uass.shared

/**
 * Represents an API call error that need to be returned to the client with
 * the given [code].
 */
class ApiException(val code: ErrorCode,val text: String, reason: Throwable? = null): Exception("($code): $text",reason) {

    companion object {
        fun notImplemented(): Nothing = ErrorCode.raise(ErrorCode.NOT_IMPLEMENTED)

        fun notFound(text: String = "object not found"): Nothing = ErrorCode.raise(ErrorCode.NOT_FOUND, text)

        fun invalidContext(text: String = "context is broken or outdated"): Nothing = ErrorCode.raise(ErrorCode.INVALID_CONTEXT,text)

        fun badSCKKey(): Nothing = ErrorCode.raise(ErrorCode.BAD_SCK_KEY, "use correct key or request new one")
        fun powError(text: String): Nothing = ErrorCode.raise(ErrorCode.POW_ERROR,text)
        fun refreshTSK(): Nothing = ErrorCode.raise(ErrorCode.MISSING_TSK,"negotiate new TSK")
        fun unknownServiceKey(): Nothing = ErrorCode.raise(ErrorCode.UNKNOWN_SERVICE_KEY,"this service key is not known to us, try rescan it")
        fun sessionNotFound(): Nothing = ErrorCode.raise(ErrorCode.SESSION_NOT_FOUND,"the session does not exit. request new one")
        fun notSignedIn(): Nothing = throw ApiException(ErrorCode.NOT_SIGNED_IN, "sign in to the service to get access")
        fun internalError(text: String): Nothing  = throw ApiException(ErrorCode.INTERNAL_ERROR, text)
        fun invalidParameter(text: String): Nothing = throw ApiException(ErrorCode.INVALID_PARAMETER, text)
        fun invalidCommand(name: String): Nothing  = throw ApiException(ErrorCode.UNKNOWN_COMMAND, "command not found: $name")
        /**
         * Looks up the ErrorCode whose name equals code exactly, case-sensitive, and throws it
         * with the text. For example, "NOT_FOUND" throws ApiException(NOT_FOUND, text). An unknown
         * name returns normally, so the caller must handle that case.
         */
        fun throwIfKnown(code: String, text: String) {
            ErrorCode.values().find { it.name == code }?.let {
                throw ApiException(it, text)
            }
        }
    }

}
