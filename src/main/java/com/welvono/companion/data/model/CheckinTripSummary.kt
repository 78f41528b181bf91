/*
 * Carries one trip's check-in state as an immutable value: its route, schedule, status, seat and
 * passenger counts, boardings per leg, and delivered snacks.
 */
package com.welvono.companion.data.model

data class CheckinTripSummary(
    val id: String,
    val title: String,
    val origin: String,
    val destination: String,
    val departureDate: String,
    val departureTime: String,
    val hasReturn: Boolean = false,
    val returnDate: String? = null,
    val returnTime: String? = null,
    val status: String,
    val includesSnacks: Boolean = false,
    val totalSeats: Int = 0,
    val totalPax: Int = 0,
    val boardedDeparturePax: Int = 0,
    val boardedReturnPax: Int = 0,
    val deliveredSnacksCount: Int = 0
)
