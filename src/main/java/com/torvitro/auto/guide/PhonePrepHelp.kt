package com.torvitro.auto.guide

import android.app.Activity

import androidx.appcompat.app.AlertDialog

import com.torvitro.auto.R
import com.torvitro.auto.device.VideoModePrep

/** Hilfen rund um die Telefon-Vorbereitung. */
object PhonePrepHelp {

    /**
     * Anleitung mit Bild zum Wi-Fi-Umschalter; der Nutzer schaltet ihn selbst
     * aus, der Dialog öffnet dazu die passende Einstellung.
     */
    fun showWifiSwitchOff(activity: Activity) {
        val ctx = activity
        val body = GuideViews.column(
            ctx,
            GuideViews.text(ctx, R.string.phoneprep_wifi_body),
            GuideViews.image(ctx, R.drawable.guide_wifi_switch_off),
        )
        // "Open" dismisses the dialog and opens the Wi-Fi switch setting so the user can turn it
        // off there. "Later" only closes the dialog.
        AlertDialog.Builder(ctx)
            .setTitle(R.string.phoneprep_wifi_title)
            .setView(GuideViews.scroll(ctx, body))
            .setPositiveButton(R.string.phoneprep_wifi_open) { d, _ ->
                d.dismiss(); VideoModePrep.openWifiSwitchSetting(activity)
            }
            .setNegativeButton(R.string.phoneprep_later, null)
            .show()
    }
}
