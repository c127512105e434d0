package com.torvitro.auto.device

import android.content.Context

/** Remembers that this phone has reached a box over its Wi-Fi at least once. */
object DonglePairing {
    private const val PREFS = "torvitro_prefs"
    private const val KEY_PAIRED_AT = "dongle_paired_at"

    fun markPaired(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_PAIRED_AT, System.currentTimeMillis()).apply()
    }
}
