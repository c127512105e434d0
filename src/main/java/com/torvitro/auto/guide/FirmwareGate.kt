package com.torvitro.auto.guide

import android.app.Activity
import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.torvitro.auto.MainActivity
import com.torvitro.auto.R
import com.torvitro.auto.account.AccountStore
import com.torvitro.auto.account.VideoModeActivity

/** Sperre für Schritte, die die Video-Firmware brauchen: führt zum Update oder weiter. */
object FirmwareGate {

    // Nach "Später" nicht mehr fragen; gilt nur für die Dauer dieses Prozesses.
    private var deferred = false

    /**
     * Only the exact mode "video" counts; any other value means no video firmware.
     */
    fun hasVideoFirmware(context: Context): Boolean =
        AccountStore(context).firmwareMode == VideoModeActivity.MODE_VIDEO

    /** [onProceed] läuft bei Video-Firmware oder nach "Später"; danach wird in diesem Prozess nicht mehr gefragt. */
    fun ensure(activity: Activity, onProceed: () -> Unit) {
        // Once deferred, the firmware check is skipped for the rest of the process.
        if (deferred || hasVideoFirmware(activity)) return onProceed()
        AlertDialog.Builder(activity)
            .setTitle(R.string.fwgate_title)
            .setMessage(R.string.fwgate_message)
            .setPositiveButton(R.string.fwgate_update) { d, _ ->
                d.dismiss()
                // The update path never calls onProceed.
                activity.startActivity(MainActivity.updateNowIntent(activity))
            }
            .setNegativeButton(R.string.fwgate_later) { d, _ ->
                deferred = true
                // deferred is set before onProceed runs, so calls made from inside it skip the
                // dialog.
                d.dismiss()
                onProceed()
            }
            .show()
    }
}
