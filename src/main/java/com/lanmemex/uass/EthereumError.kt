/*
 * Declares an open base error for Ethereum failures, built on UassError.
 */
package com.lanmemex.uass

/**
 * The reason defaults to null when there is no underlying cause.
 */
open class EthereumError(text: String, reason: Throwable? = null) : UassError(text, reason)
