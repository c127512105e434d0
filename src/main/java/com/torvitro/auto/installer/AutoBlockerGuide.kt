package com.torvitro.auto.installer

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings

/** Samsung's Auto Blocker, which refuses installs from outside the stores. */
object AutoBlockerGuide {

    fun isSamsung(): Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /** Opens the Auto Blocker settings, else the security settings. */
    fun openSettings(activity: Activity) {
        activity.startFirst(
            Intent().setClassName("com.android.settings",
                "com.samsung.android.settings.privacy.AutoBlockerSettingsActivity"),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
        )
    }
}

/** Starts the first of [candidates] that can be started. */
internal fun Activity.startFirst(vararg candidates: Intent) {
    for (intent in candidates) {
        if (runCatching { startActivity(intent) }.isSuccess) return
    }
}
