/*
 * Builds the status-checked log text lazily, formatting the status only when invoked.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.CheckStatusResult

internal class CheckedStatusMessage(private val status: CheckStatusResult) : () -> String {
    override fun invoke() = "Status checked: $status"
}
