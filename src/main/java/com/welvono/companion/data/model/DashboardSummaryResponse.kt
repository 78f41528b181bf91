/*
 * Holds a dashboard summary as immutable values; every constructor parameter has a default, so any
 * argument may be omitted.
 */
package com.welvono.companion.data.model

/**
 * Pending totals come in both USD and Bs; only userRole defaults to a non-empty string.
 */
data class DashboardSummaryResponse(
    val userRole: String = "Admin",
    val pendingPaymentsCount: Int = 0,
    val pendingPaymentsTotalUsd: Double = 0.0,
    val pendingPaymentsTotalBs: Double = 0.0,
    val rates: BcvRatesResponse? = null,
    val agentName: String? = null,
    val activeExperiences: List<ActiveExperienceSummary> = emptyList(),
    val activeTransfers: List<ActiveTransferSummary> = emptyList(),
    val isBillingBlocked: Boolean = false,
    val billingMessage: String? = null,
    val overdueInvoicesCount: Int = 0,
    val overdueTotalAmount: Double = 0.0,
    val overdueInvoiceUrl: String? = null,
    val expiryDate: String? = null,
    val daysRemaining: Int? = null
)
