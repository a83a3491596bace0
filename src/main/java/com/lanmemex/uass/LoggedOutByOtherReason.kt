/*
 * Supplies a fixed log reason for being logged out by another instance.
 */
package com.lanmemex.uass

internal object LoggedOutByOtherReason : () -> String {
    override fun invoke() = "we are logged out by some other instance"
}
