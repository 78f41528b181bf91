/*
 * Holds one passenger's check-in data, with boarding status kept separately for the departure and
 * return legs.
 */
package com.welvono.companion.data.model

/**
 * Seat number and phone default to null; the snack flag defaults to false and delivered snack ids
 * to an empty list.
 */
data class CheckinPassengerItem(
    val id: String,
    val purchaseId: String,
    val purchaseCode: String,
    val firstName: String,
    val lastName: String,
    val fullName: String,
    val documentKind: String,
    val documentNumber: String,
    val seatNumber: Int? = null,
    val unitName: String,
    val meetingPointName: String,
    val departureBoardingStatus: String,
    val returnBoardingStatus: String,
    val includesSnacks: Boolean = false,
    val phone: String? = null,
    val deliveredSnackIds: List<String> = emptyList()
)
