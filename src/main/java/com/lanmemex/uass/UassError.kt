/*
 * Open exception type carrying message text and an optional cause.
 */
package com.lanmemex.uass

open class UassError(text: String, reason: Throwable?=null): Exception(text,reason)
