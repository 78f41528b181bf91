/*
 * Holds one payment record; amount is a Double, while status and createdAt are plain strings, and
 * invoiceId defaults to null.
 */
package com.welvono.companion.data.model

data class PaymentDetails(
    val id: String,
    val amount: Double,
    val currency: String,
    val status: String,
    val reference: String?,
    val receiptUrl: String?,
    val createdAt: String,
    val invoiceId: String? = null
)
