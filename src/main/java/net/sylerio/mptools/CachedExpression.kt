package net.sylerio.mptools

/**
 * Computes its value on the first [get], then serves that value.
 */
class CachedExpression<T : Any> {

    /**
     * T is non-null, so null here can only mean not yet computed.
     */
    private var value: T? = null

    suspend fun get(expression: suspend () -> T): T = value ?: expression().also { value = it }
}
