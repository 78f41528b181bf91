/*
 * Wraps one payment with its optional contact name, reference code and method details.
 */
package com.welvono.companion.data.model

data class PaymentAdminItem(
    val payment: PaymentDetails,
    val contactName: String?,
    val referenceCode: String?,
    val method: PaymentMethodDetails?
)
