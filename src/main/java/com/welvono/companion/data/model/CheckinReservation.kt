package com.welvono.companion.data.model

/**
 * Modelo para Reserva
 */
data class CheckinReservation(
    val id: String,
    val reservationCode: String,
    val experienceTitle: String,
    val contactName: String,
    val checkinStatus: String,
    val passengers: List<CheckinPassenger>
)
