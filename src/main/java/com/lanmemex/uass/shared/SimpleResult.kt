/*
 * Wraps a single value of any type as a serializable result.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
class SimpleResult<T>(val result: T)
