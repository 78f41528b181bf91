/*
 * Extends the Java store with one Kotlin method, which writes all the brand fields through a
 * single editor.
 */
package com.welvono.companion.data.storage

import android.content.Context

/**
 * The app's settings (see PreferencesStore), plus saveBrand, which callers use with named
 * arguments and so must be a Kotlin function.
 */
class PreferencesManager(context: Context) : PreferencesStore(context) {

    /**
     * Stores the agency's brand. A null colour or logo removes the stored one; a non-blank agent
     * name replaces the stored one.
     */
    fun saveBrand(
        isConfigured: Boolean,
        agencyName: String?,
        primaryColor: String?,
        accentColor: String?,
        logoUrl: String?,
        agentName: String? = null
    ) {
        // putString with a null value removes that key; this is how a missing colour or logo
        // clears the stored one.
        prefs.edit()
            .putBoolean(KEY_CONFIGURED, isConfigured)
            .putString(KEY_PRIMARY_COLOR, primaryColor)
            .putString(KEY_ACCENT_COLOR, accentColor)
            .putString(KEY_LOGO_URL, logoUrl)
            .apply {
                // This apply is Kotlin's scope function: it adds the conditional puts to the same
                // editor. The apply() after it is the editor's asynchronous write, so all the
                // brand keys are stored together.
                if (!agencyName.isNullOrBlank()) putString(KEY_AGENCY_NAME, agencyName)
                if (!agentName.isNullOrBlank()) putString(KEY_AGENT_NAME, agentName)
            }
            .apply()
    }
}
