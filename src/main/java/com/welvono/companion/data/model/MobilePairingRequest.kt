/*
 * Describes a device to pair; platform defaults to "Android", and the last four fields default to
 * null.
 */
package com.welvono.companion.data.model

data class MobilePairingRequest(
    val deviceName: String,
    val deviceModel: String,
    val platform: String = "Android",
    val publicKey: String,
    val fcmToken: String? = null,
    val userId: String? = null,
    val agentEmail: String? = null,
    val secret: String? = null
)
