/*
 * Immutable summary of an experience and its seat counts; only departureDate may be null.
 */
package com.welvono.companion.data.model

data class ActiveExperienceSummary(
    val id: String,
    val title: String,
    val destination: String,
    val departureDate: String?,
    val departureTime: String,
    val totalCapacity: Int,
    val bookedSeats: Int
)
