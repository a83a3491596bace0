/*
 * Reasons passed to requestPassword, each carrying a short human-readable description.
 */
package com.lanmemex.uass

enum class PasswordRequestReason(val text: String) {
    EXPORT_OPERATION("approve export operaation"),
    TRANSFER_FUNDS("approve funds transfer"),
    STOCK_OPERATION("approve stock echange operation"),
    UNLOCK("restore access after an inactivity")
}
