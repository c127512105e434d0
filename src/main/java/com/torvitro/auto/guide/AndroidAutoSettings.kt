package com.torvitro.auto.guide

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Öffnet die Einstellungen der Android-Auto-App; `SETTINGS` ist der Fallback.
 */
object AndroidAutoSettings {

    private const val GEARHEAD = "com.google.android.projection.gearhead"

    /**
     * Öffnet die Auto-App-Einstellungen; false, falls keine der Varianten passt.
     */
    fun open(context: Context): Boolean {
        // Ordered from most specific to generic; listOfNotNull drops the launch intent when the
        // package has no launcher entry.
        val candidates = listOfNotNull(
            Intent().setClassName(GEARHEAD, "$GEARHEAD.companion.settings.DefaultSettingsActivity"),
            Intent("$GEARHEAD.SETTINGS").setPackage(GEARHEAD),
            context.packageManager.getLaunchIntentForPackage(GEARHEAD),
            Intent(Settings.ACTION_SETTINGS),
        )
        for (intent in candidates) {
            try {
                // Any exception moves on to the next candidate; NEW_TASK is needed because context
                // may not be an Activity.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Exception) {
                // nächste Variante
            }
        }
        return false
    }
}
