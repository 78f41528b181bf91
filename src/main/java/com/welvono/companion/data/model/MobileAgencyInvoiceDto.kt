/*
 * Holds one agency invoice as plain values; every field has a default: amounts and counts zero,
 * text empty, and id, dates and narration null.
 */
package com.welvono.companion.data.model

data class MobileAgencyInvoiceDto(
    val id: String? = null,
    val invoiceId: Int = 0,
    val invoiceNumber: String = "",
    val totalAmount: Double = 0.0,
    val residualAmount: Double = 0.0,
    val invoiceUrl: String = "",
    val seatsCount: Int = 0,
    val costPerSeat: Double = 0.0,
    val status: String = "",
    val issueDate: String? = null,
    val dueDate: String? = null,
    val narration: String? = null,
    val createdAt: String? = null
)
