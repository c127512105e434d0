package com.torvitro.auto.installer

import android.app.Activity
import android.content.Intent
import android.provider.Settings

/** Play Protect's settings, where its scan of apps from outside the store can be paused. */
object PlayProtectGuide {
    fun open(activity: Activity) {
        activity.startFirst(
            Intent().setClassName("com.google.android.gms",
                "com.google.android.gms.security.settings.VerifyAppsSettingsActivity"),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
        )
    }
}
