/*
 * Reads a required field from a BossStruct and casts it unchecked to the caller's type, throwing
 * ParsecInnerException when the field is absent or null.
 */
package net.sylerio.parsec

import net.sylerio.boss_serialization_mp.BossStruct

@Suppress("UNCHECKED_CAST")
fun <R> BossStruct.required(name: String): R =
    (get(name) ?: throw ParsecInnerException("missing (in answer) required parameter: $name")) as R
