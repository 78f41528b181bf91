/*
 * Request body that pairs this device's id with its current push token.
 */
package com.welvono.companion.data.model

data class UpdateFcmTokenRequest(
    val deviceId: String,
    val fcmToken: String
)
