package com.torvitro.auto.account

import android.content.Context

/**
 * The signed-in account and the registered dongle, kept in SharedPreferences.
 */
class AccountStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores the tokens after login or registration; a null value removes that entry. */
    fun saveTokens(access: String?, refresh: String?, email: String?) {
        prefs.edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .putString(KEY_EMAIL, email)
            .apply()
    }

    fun getAccess(): String? = prefs.getString(KEY_ACCESS, null)
    fun getRefresh(): String? = prefs.getString(KEY_REFRESH, null)
    fun setAccess(token: String) { prefs.edit().putString(KEY_ACCESS, token).apply() }

    /** Logged in while a non-blank access token is stored. */
    fun isLoggedIn(): Boolean = !getAccess().isNullOrBlank()

    fun clear() { prefs.edit().clear().apply() }

    var dongleSerial: String?
        get() = prefs.getString(KEY_SERIAL, null)
        set(v) { prefs.edit().putString(KEY_SERIAL, v).apply() }

    var dongleBtName: String?
        get() = prefs.getString(KEY_BT_NAME, null)
        set(v) { prefs.edit().putString(KEY_BT_NAME, v).apply() }

    /** The backend's id of the registered dongle; 0 while none is known. */
    var dongleId: Int
        get() = prefs.getInt(KEY_DONGLE_ID, 0)
        set(v) { prefs.edit().putInt(KEY_DONGLE_ID, v).apply() }

    var videoModeConsentVersion: String?
        get() = prefs.getString(KEY_CONSENT, null)
        set(v) { prefs.edit().putString(KEY_CONSENT, v).apply() }

    /** The dongle's firmware mode as last set by this app: "video", "general" or null. */
    var firmwareMode: String?
        get() = prefs.getString(KEY_FW_MODE, null)
        set(v) { prefs.edit().putString(KEY_FW_MODE, v).apply() }

    private companion object {
        const val PREFS = "torvitro_account"
        const val KEY_ACCESS = "access"
        const val KEY_REFRESH = "refresh"
        const val KEY_EMAIL = "email"
        const val KEY_SERIAL = "dongle_serial"
        const val KEY_BT_NAME = "dongle_bt_name"
        const val KEY_DONGLE_ID = "dongle_id"
        const val KEY_CONSENT = "video_mode_consent_version"
        const val KEY_FW_MODE = "firmware_mode"
    }
}
