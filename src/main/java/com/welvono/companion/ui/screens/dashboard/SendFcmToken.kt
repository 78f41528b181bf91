/*
 * Sends the device's push token to the backend, paired with its deviceId.
 */
package com.welvono.companion.ui.screens.dashboard

import com.welvono.companion.data.api.TravelAppApiService
import com.welvono.companion.data.model.UpdateFcmTokenRequest

internal suspend fun sendFcmToken(api: TravelAppApiService, deviceId: String, token: String?) {
    // Token sync failures are ignored
    try { api.updateFcmToken(UpdateFcmTokenRequest(deviceId, token!!)) } catch (e: Exception) {}
}
