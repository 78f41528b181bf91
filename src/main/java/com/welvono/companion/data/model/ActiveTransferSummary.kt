/*
 * Immutable summary of a transfer's route, departure time and seat counts, plus optional booking
 * details.
 */
package com.welvono.companion.data.model

/**
 * Only the first eight fields must be passed; the later ones default to null, except
 * confirmationCode, which defaults to a non-null string.
 */
data class ActiveTransferSummary(
    val id: String,
    val title: String,
    val origin: String,
    val destination: String,
    val departureDate: String,
    val departureTime: String,
    val totalSeats: Int,
    val soldSeats: Int,
    val company: String? = null,
    val confirmationCode: String = "",
    val pickupLocation: String? = null,
    val dropoffLocation: String? = null,
    val pickupDatetime: String? = null,
    val vehicleType: String? = null,
    val carClass: String? = null
)
