/*
 * Holds a pairing result: success flag, device and agent identity, a message, and optional
 * branding colours and logo URL.
 */
package com.welvono.companion.data.model

data class MobilePairingResponse(
    val ok: Boolean,
    val deviceId: String,
    val agencyName: String,
    val agentEmail: String,
    val agentName: String? = null,
    val userRole: String? = null,
    val message: String,
    val isConfigured: Boolean = false,
    val primaryColor: String? = null,
    val accentColor: String? = null,
    val logoUrl: String? = null,
)
