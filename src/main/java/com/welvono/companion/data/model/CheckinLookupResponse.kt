/*
 * Result of a check-in lookup; either field may be null.
 */
package com.welvono.companion.data.model

data class CheckinLookupResponse(
    val reservation: CheckinReservation?,
    val message: String?
)
