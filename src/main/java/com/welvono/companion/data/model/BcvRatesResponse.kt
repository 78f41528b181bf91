/*
 * Two Double rates, usd and eur, with an optional update time and autoSync flag.
 */
package com.welvono.companion.data.model

data class BcvRatesResponse(
    val usd: Double,
    val eur: Double,
    val updatedAt: String?,
    val autoSync: Boolean
)
