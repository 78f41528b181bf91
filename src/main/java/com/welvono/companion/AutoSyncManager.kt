/*
 * Runs one sync pass: it fetches the brand for the stored device id and saves it, then re-sends
 * the stored push token, and last reports reachability through onNetworkStatus. Both calls share
 * one try, so an exception thrown by either one reports offline.
 */
package com.welvono.companion

import android.content.Context
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.UpdateFcmTokenRequest
import com.welvono.companion.data.storage.PreferencesManager

/**
 * One sync pass with the agency's server: refreshes the stored brand and hands over the stored
 * push token. Reports online when the server answered at all, offline when it could not be
 * reached.
 */
object AutoSyncManager {

    suspend fun scan(context: Context, prefs: PreferencesManager, onNetworkStatus: (Boolean) -> Unit) {
        // With no API service there is no server to ask, so no status is reported at all.
        val api = NetworkModule.getApiService(context) ?: return
        val deviceId = prefs.getDeviceId()
        try {
            val response = api.getBrand(deviceId)
            // An unsuccessful status or an empty body leaves the stored brand as it was.
            response.body()?.takeIf { response.isSuccessful }?.let { brand ->
                prefs.saveBrand(
                    isConfigured = brand.isConfigured,
                    agencyName = brand.agencyName,
                    primaryColor = brand.primaryColor,
                    accentColor = brand.accentColor,
                    logoUrl = brand.logoUrl,
                    agentName = brand.agentName
                )
            }
            val fcmToken = prefs.getFcmToken()
            // The request needs both values, so when either is missing or blank the token step is
            // skipped.
            if (!deviceId.isNullOrBlank() && !fcmToken.isNullOrBlank()) {
                api.updateFcmToken(UpdateFcmTokenRequest(deviceId, fcmToken))
            }
            // This is reached even when the brand call returned an error status, because any HTTP
            // answer counts as online.
            onNetworkStatus(true)
        } catch (e: Exception) {
            onNetworkStatus(false)
        }
    }
}
