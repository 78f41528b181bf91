/*
 * Bundles a trip summary with its snacks and passengers; both lists default to empty when absent.
 */
package com.welvono.companion.data.model

data class CheckinTripDetailResponse(
    val trip: CheckinTripSummary,
    val snacks: List<CheckinSnackItem> = emptyList(),
    val passengers: List<CheckinPassengerItem> = emptyList()
)
