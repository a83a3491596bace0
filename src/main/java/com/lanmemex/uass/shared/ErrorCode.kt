/*
 * Enumerates API error codes; each constant can throw itself as an ApiException carrying that
 * code.
 */
package com.lanmemex.uass.shared

enum class ErrorCode {
    NOT_IMPLEMENTED,
    NOT_FOUND,
    INVALID_CONTEXT,
    BAD_SCK_KEY,
    POW_ERROR,
    MISSING_TSK,
    UNKNOWN_SERVICE_KEY,
    SESSION_NOT_FOUND,
    NOT_SIGNED_IN,
    INVALID_CREDENTIALS,
    RETRY_LOGIN,
    LOGIN_NAME_UNAVAILABLE,
    INVALID_INVITE_CODE,
    INVALID_PARAMETER,
    UNKNOWN_COMMAND,
    ACCESS_FORBIDDEN,
    INTERNAL_ERROR,
    INVALID_ETH_SIGNED_MESSAGE,
    INVALUD_ETH_SIGNATURE,
    ADDRESS_IN_USE,
    INVALID_OPERATION,
    INSUFFICIENT_FUNDS,
    OPERATION_FORBIDDEN,
    ;

    /**
     * Returning Nothing lets callers use raise() as an expression; the default text embeds the
     * name, e.g. "API Error: NOT_FOUND".
     */
    fun raise(text:String="API Error: ${name}", reason:Throwable?=null):Nothing {
        throw ApiException(this,text,reason)
    }

    companion object {
        /**
         * Delegates to the constant's raise, so this form cannot attach a cause.
         */
        fun raise(code: ErrorCode, text: String = "API Error: ${code.name}"): Nothing = code.raise(text)
    }
}
