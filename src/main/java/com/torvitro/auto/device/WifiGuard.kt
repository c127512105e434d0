package com.torvitro.auto.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

import com.torvitro.auto.installer.ShizukuInstaller

import kotlinx.coroutines.delay

/**
 * Garantiert eingeschaltetes WLAN.
 */
object WifiGuard {

    fun isWifiOn(context: Context): Boolean =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .isWifiEnabled

    /**
     * Stellt WLAN sicher, dann [onReady]: ist es bereits an → sofort. Sonst (mit
     * Shizuku) per `svc wifi enable`; vor Android 10 zusätzlich direkt; fehlt das
     * alles, das WLAN-Panel (braucht eine Bestätigung des Nutzers).
     */
    suspend fun ensureWifiOn(context: Context, onReady: () -> Unit) {
        if (isWifiOn(context)) return onReady()
        if (ShizukuInstaller.isReady()) {
            ShizukuInstaller.run(arrayOf("svc", "wifi", "enable"))
            // If the shell command does not bring WiFi up within the timeout, the next route is
            // tried.
            if (waitForWifi(context)) return onReady()
        }
        // Fallback nur vor Android 10: dort darf die App WLAN direkt setzen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .setWifiEnabled(true)
            if (waitForWifi(context)) return onReady()
        }
        // The panel needs the user to act, so the wait is 60 s; if WiFi is still off then, onReady
        // is never called.
        openWifiPanel(context)
        if (waitForWifi(context, timeoutMs = 60_000)) onReady()
    }

    /**
     * Polls every 300 ms until the deadline (6 s by default); the check after the loop catches
     * WiFi turning on during the last delay.
     */
    private suspend fun waitForWifi(context: Context, timeoutMs: Long = 6_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isWifiOn(context)) return true
            delay(300)
        }
        return isWifiOn(context)
    }

    fun openWifiPanel(context: Context) {
        val panel = Intent(Settings.Panel.ACTION_WIFI)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the panel cannot be started, the full WiFi settings open instead; if that fails too,
        // the failure is ignored.
        runCatching { context.startActivity(panel) }.onFailure {
            val settings = Intent(Settings.ACTION_WIFI_SETTINGS)
            if (context !is Activity) settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(settings) }
        }
    }
}
