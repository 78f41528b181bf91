/*
 * One passenger's name and document number, with a checkedIn flag.
 */
package com.welvono.companion.data.model

data class CheckinPassenger(
    val id: String,
    val fullName: String,
    val documentNumber: String,
    val checkedIn: Boolean
)
