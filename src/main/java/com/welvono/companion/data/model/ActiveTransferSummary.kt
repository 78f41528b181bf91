package com.welvono.companion.data.model

/**
 * Seat counts are named totalSeats/soldSeats, not totalCapacity/bookedSeats as in experiences.
 */
data class ActiveTransferSummary(
    val id: String,
    val title: String,
    val origin: String,
    val destination: String,
    val departureDate: String,
    val departureTime: String,
    val totalSeats: Int,
    val soldSeats: Int
)
