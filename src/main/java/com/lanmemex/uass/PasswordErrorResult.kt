/*
 * Failed password attempt: message text and optional Instant for the next attempt.
 */
package com.lanmemex.uass

import kotlinx.datetime.Instant

data class PasswordErrorResult(val message: String,val nextAttemptAt: Instant?)
