/*
 * Request body carrying the reason given for rejecting a payment.
 */
package com.welvono.companion.data.model

data class RejectPaymentRequest(
    val reason: String
)
