/*
 * Holds a device status reply with defaults for every field.
 */
package com.welvono.companion.data.model

/**
 * The three flags default to false and every string to null.
 */
data class DeviceStatusResponse(
    val ok: Boolean = false,
    val isPaired: Boolean = false,
    val isActive: Boolean = false,
    val message: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val agencyName: String? = null,
    val agentName: String? = null,
    val userRole: String? = null,
    val error: String? = null,
    val status: String? = null,
)
