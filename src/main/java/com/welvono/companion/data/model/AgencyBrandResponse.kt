/*
 * Agency branding values with an isConfigured flag; logoUrl and agentName may be null.
 */
package com.welvono.companion.data.model

data class AgencyBrandResponse(
    val isConfigured: Boolean,
    val agencyName: String,
    val primaryColor: String,
    val accentColor: String,
    val logoUrl: String?,
    val agentName: String? = null
)
