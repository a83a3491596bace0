/*
 * Serializable class with no fields, usable as a result carrying no data.
 */
package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
class EmptyResult
