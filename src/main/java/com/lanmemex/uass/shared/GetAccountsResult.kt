package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
data class GetAccountsResult(
    val accounts:List<ApiAccount>
){
    /**
     * Returns the accounts matching the given currency, non-default ones first, then ordered by id
     */
    fun byCurrency(currency:Currency):List<ApiAccount> {
        // If no account matches the code, the result is empty. filter returns a new list, so
        // accounts keeps its order.
        return accounts.filter{it.currencyCode==currency.code}.sortedWith { a,b->
          if (a.isDefault != b.isDefault) if (a.isDefault) 1 else -1 else a.id.compareTo(b.id)
        }
    }
}
