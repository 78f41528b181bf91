/*
 * Application subclass whose startup builds a PreferencesManager from the application context and
 * keeps no reference to it.
 */
package com.welvono.companion

import android.app.Application

import com.welvono.companion.data.storage.PreferencesManager

class TravelAppCompanionApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Initialize PreferencesManager
        PreferencesManager(this)
    }
}
