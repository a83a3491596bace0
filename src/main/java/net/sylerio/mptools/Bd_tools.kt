/*
 * Extension properties convert numbers and numeric strings to BigDecimal by parsing their text.
 */
package net.sylerio.mptools

import com.ionspin.kotlin.bignum.decimal.BigDecimal

val Number.bd: BigDecimal get() =  BigDecimal.parseString(toString())

val String.bd: BigDecimal get() =  BigDecimal.parseString(this)
