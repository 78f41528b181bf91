/*
 * Wraps one private SharedPreferences file with a getter and a setter for each key. Every getter
 * reads on demand, and every setter writes through its own editor. A string that was never stored
 * reads as null, and a boolean reads as false. The key names are package-visible so that the
 * Kotlin subclass writes the same keys.
 */
package com.welvono.companion.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings in one SharedPreferences file. Written in Java so that Kotlin callers
 * get both forms of each value: prefs.getDeviceId() and prefs.deviceId.
 */
public class PreferencesStore {
    /**
     * Renaming FILE or any key makes the values already stored under the old name unreachable,
     * since nothing here migrates them.
     */
    static final String FILE = "travelapp_companion_prefs";
    static final String KEY_PAIRED = "is_paired";
    static final String KEY_DEVICE_ID = "device_id";
    static final String KEY_INSTANCE_URL = "instance_url";
    static final String KEY_AGENCY_NAME = "agency_name";
    static final String KEY_AGENT_EMAIL = "agent_email";
    static final String KEY_AGENT_NAME = "agent_name";
    static final String KEY_TOTP_SECRET = "totp_secret";
    static final String KEY_USER_ROLE = "user_role";
    static final String KEY_FCM_TOKEN = "fcm_token";
    static final String KEY_CONFIGURED = "brand_configured";
    static final String KEY_PRIMARY_COLOR = "brand_primary_color";
    static final String KEY_ACCENT_COLOR = "brand_accent_color";
    static final String KEY_LOGO_URL = "brand_logo_url";

    protected final SharedPreferences prefs;

    public PreferencesStore(Context context) {
        // The application context is used, so the store does not depend on the lifetime of the
        // context passed in. Android returns the same SharedPreferences instance for the same file
        // name, so separate stores see each other's writes.
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The default is null, so an absent key, or a key removed by clearPairing, reads as null.
     */
    private String get(String key) { return prefs.getString(key, null); }
    /**
     * apply() updates memory at once and writes to disk in the background; a null value removes
     * the key.
     */
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    /**
     * This reads false until set, and false again after clearPairing removes the key.
     */
    public boolean isPaired() { return prefs.getBoolean(KEY_PAIRED, false); }
    public void setPaired(boolean paired) { prefs.edit().putBoolean(KEY_PAIRED, paired).apply(); }

    public String getDeviceId() { return get(KEY_DEVICE_ID); }
    public void setDeviceId(String value) { put(KEY_DEVICE_ID, value); }

    public String getInstanceUrl() { return get(KEY_INSTANCE_URL); }
    public void setInstanceUrl(String value) { put(KEY_INSTANCE_URL, value); }

    public String getAgencyName() { return get(KEY_AGENCY_NAME); }
    public void setAgencyName(String value) { put(KEY_AGENCY_NAME, value); }

    public String getAgentEmail() { return get(KEY_AGENT_EMAIL); }
    public void setAgentEmail(String value) { put(KEY_AGENT_EMAIL, value); }

    public String getAgentName() { return get(KEY_AGENT_NAME); }
    public void setAgentName(String value) { put(KEY_AGENT_NAME, value); }

    public String getTotpSecret() { return get(KEY_TOTP_SECRET); }
    public void setTotpSecret(String value) { put(KEY_TOTP_SECRET, value); }

    public String getUserRole() { return get(KEY_USER_ROLE); }
    public void setUserRole(String value) { put(KEY_USER_ROLE, value); }

    public String getFcmToken() { return get(KEY_FCM_TOKEN); }
    public void setFcmToken(String value) { put(KEY_FCM_TOKEN, value); }

    /**
     * There are no setters for the brand values here; PreferencesManager.saveBrand writes them.
     */
    public boolean isConfigured() { return prefs.getBoolean(KEY_CONFIGURED, false); }
    public String getPrimaryColor() { return get(KEY_PRIMARY_COLOR); }
    public String getAccentColor() { return get(KEY_ACCENT_COLOR); }
    public String getLogoUrl() { return get(KEY_LOGO_URL); }

    /** The API is reached at the instance URL entered when pairing. */
    public String getApiUrl() { return getInstanceUrl(); }

    /** The device id is the credential the API knows this device by (the X-Device-Id header). */
    public String getToken() { return getDeviceId(); }

    /** Forgets the pairing and the agency's brand; the instance URL and the push token stay. */
    public void clearPairing() {
        // All removals share one editor and one apply, so they take effect together. Afterwards
        // isPaired() and isConfigured() read false, and getDeviceId() and getToken() read null.
        prefs.edit()
            .remove(KEY_PAIRED).remove(KEY_DEVICE_ID).remove(KEY_AGENCY_NAME).remove(KEY_AGENT_EMAIL)
            .remove(KEY_AGENT_NAME).remove(KEY_TOTP_SECRET).remove(KEY_USER_ROLE).remove(KEY_CONFIGURED)
            .remove(KEY_PRIMARY_COLOR).remove(KEY_ACCENT_COLOR).remove(KEY_LOGO_URL)
            .apply();
    }
}
