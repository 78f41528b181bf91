/*
 * Request body carrying the reservation code to look up for check-in.
 */
package com.welvono.companion.data.model

data class CheckinLookupRequest(
    val reservationCode: String
)
