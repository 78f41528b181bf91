/*
 * Describes a payment method by id, name and kind, all required strings.
 */
package com.welvono.companion.data.model

data class PaymentMethodDetails(
    val id: String,
    val name: String,
    val kind: String
)
