/*
 * Supplies a fixed log reason for forcing sign-out when accounts differ.
 */
package com.lanmemex.uass

internal object ForceSignOutReason : () -> String {
    override fun invoke() = "logged in account differs from current, force sign out"
}
