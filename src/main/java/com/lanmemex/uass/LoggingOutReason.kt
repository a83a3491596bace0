/*
 * Supplies a fixed log reason for logging out after an unexpected logged-in status.
 */
package com.lanmemex.uass

internal object LoggingOutReason : () -> String {
    override fun invoke() = "connection status is logged in while we didn't do it, logging out"
}
