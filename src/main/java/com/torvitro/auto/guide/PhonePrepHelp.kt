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
        val body = GuideViews.column(
            activity,
            GuideViews.text(activity, R.string.phoneprep_wifi_body),
            GuideViews.image(activity, R.drawable.guide_wifi_switch_off),
        )
        // "Open" dismisses the dialog and opens the Wi-Fi switch setting so the user can turn it
        // off there. "Later" only closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.phoneprep_wifi_title)
            .setView(GuideViews.scroll(activity, body))
            .setPositiveButton(R.string.phoneprep_wifi_open) { d, _ ->
                d.dismiss(); VideoModePrep.openWifiSwitchSetting(activity)
            }
            .setNegativeButton(R.string.phoneprep_later, null)
            .show()
    }
}
