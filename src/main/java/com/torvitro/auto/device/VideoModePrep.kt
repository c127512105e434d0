package com.torvitro.auto.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

import com.torvitro.auto.installer.AutoBlockerGuide
import com.torvitro.auto.installer.ShizukuInstaller

import java.util.UUID

/**
 * Vorab-Schritte für den Videomodus:
 *
 *  1. **Wi-Fi am Dongle halten** – via Shizuku werden global
 *     `network_avoid_bad_wifi=0` und `wifi_watchdog_poor_network_test_enabled=0`
 *     gesetzt, auf Samsung zusätzlich `sem_wifi_switch_to_better_wifi_enabled=0`.
 *
 *  2. **Konkurrierendes Car-AA aus den Bluetooth-Paarungen entfernen** – verbundene
 *     Fahrzeug-Headunits, die kein Torvitro-Gerät sind, werden entkoppelt.
 */
object VideoModePrep {

    private const val TAG = "VideoModePrep"
    private const val AVOID_BAD_WIFI = "network_avoid_bad_wifi"
    private const val POOR_NETWORK_TEST = "wifi_watchdog_poor_network_test_enabled"

    data class Result(
        val avoidBadWifiSet: Boolean,
        val removedCarAa: List<String>,
        val shizukuReady: Boolean,
    )

    /**
     * Liest den aktuellen Wi-Fi-Stand (ohne Shizuku) – `true` = beide Sperren aus, das
     * Netz wird gehalten; `null`, wenn das Lesen fehlschlägt.
     */
    fun wifiKeepsDongle(context: Context): Boolean? = runCatching {
        val r = context.contentResolver
        /**
         * Only an explicit "0" counts as off, so a setting that was never written (null) yields
         * false.
         */
        Settings.Global.getString(r, AVOID_BAD_WIFI) == "0" &&
            Settings.Global.getString(r, POOR_NETWORK_TEST) == "0"
    }.getOrNull()

    /**
     * Samsung-spezifisch: prüft, ob der automatische Wechsel zu „besserem Wi-Fi"
     * (`sem_wifi_switch_to_better_wifi_enabled`) aus ist. Ein fehlender Wert gilt als aus.
     */
    fun samsungBetterWifiOff(context: Context): Boolean = runCatching {
        val v = Settings.Global.getString(context.contentResolver, "sem_wifi_switch_to_better_wifi_enabled")
        v != "1"            // "0" = aus · "1" = an · null = fehlt
    }.getOrDefault(true)    // Lesefehler gilt als aus

    /**
     * Auf Nicht-Samsung-Geräten immer `true`; auf Samsung müssen beide Wi-Fi-Sperren
     * aus sein und der Wechsel zu besserem Wi-Fi ebenfalls.
     */
    fun samsungWifiReady(context: Context): Boolean =
        !AutoBlockerGuide.isSamsung() || (wifiKeepsDongle(context) == true && samsungBetterWifiOff(context))

    /**
     * `true` auf Samsung, wenn eine Wi-Fi-Sperre erkennbar an ist (ein unlesbarer Stand
     * zählt nicht) oder der Wechsel zu besserem Wi-Fi aktiv ist.
     */
    fun needsWifiSwitchOff(context: Context): Boolean =
        AutoBlockerGuide.isSamsung() && (wifiKeepsDongle(context) == false || !samsungBetterWifiOff(context))

    /**
     * Öffnet die Samsung-Intelligent-Wi-Fi-Einstellung direkt (mit Fallback auf den
     * normalen Wi-Fi-Screen).
     */
    fun openWifiSwitchSetting(context: Context) {
        for (action in listOf("android.settings.WIFI_INTELLIGENT_SETTINGS", Settings.ACTION_WIFI_SETTINGS)) {
            // NEW_TASK is needed because the context may not be an Activity. The first action that
            // starts wins; if both throw, nothing opens.
            try { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: Exception) {}
        }
    }

    suspend fun prepare(context: Context): Result {
        val shizuku = ShizukuInstaller.isReady()
        var wifiSet = false
        if (shizuku) {
            // Only this write decides wifiSet, and any non-null result counts as success; the
            // results of the later writes are ignored.
            wifiSet = ShizukuInstaller.run(arrayOf("settings", "put", "global", AVOID_BAD_WIFI, "0")) != null
            ShizukuInstaller.run(arrayOf("settings", "put", "global", POOR_NETWORK_TEST, "0"))
            // Samsung: automatischen Wechsel zu besserem Wi-Fi ausschalten.
            if (AutoBlockerGuide.isSamsung())
                ShizukuInstaller.run(arrayOf("settings", "put", "global", "sem_wifi_switch_to_better_wifi_enabled", "0"))
        }
        // If Shizuku is missing or its first write gave null, the current setting decides instead;
        // an unreadable setting counts as not set.
        if (!wifiSet) wifiSet = wifiKeepsDongle(context) == true
        val removed = clearCompetingCarAa(context)
        Log.i(TAG, "prepare: shizuku=$shizuku avoidBadWifi=$wifiSet removedCarAa=$removed")
        return Result(wifiSet, removed, shizuku)
    }

    /**
     * Entfernt verbundene Auto-AA-Paarungen (Gerätename beginnt nicht mit "Torvitro-").
     * Erkennung über Bluetooth-Class (Car/Handsfree) bzw. AA-Wireless-Service-UUID.
     */
    @SuppressLint("MissingPermission")
    fun clearCompetingCarAa(context: Context): List<String> {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return emptyList()
        val removed = mutableListOf<String>()
        // If the bonded list can't be read, for example without Bluetooth permission, nothing is
        // removed.
        val bonded = runCatching { adapter.bondedDevices }.getOrNull() ?: return emptyList()
        for (dev in bonded) {
            // Devices whose name can't be read are skipped and never unpaired.
            val name = runCatching { dev.name }.getOrNull() ?: continue
            if (name.startsWith("Torvitro-")) continue
            // Only pairings that look like a head unit and are connected right now get unpaired;
            // car pairings that are out of range stay bonded.
            val isCarLike = isCarHeadUnit(dev) && isConnected(dev)
            if (isCarLike && removeBond(dev)) { removed.add(name); Log.i(TAG, "unpaired competing car AA: $name") }
            else if (isCarLike) Log.w(TAG, "removeBond failed for $name")
        }
        return removed
    }

    @SuppressLint("MissingPermission")
    private fun isCarHeadUnit(dev: BluetoothDevice): Boolean {
        val deviceClass = runCatching { dev.bluetoothClass?.deviceClass }.getOrNull()
        // This compares the full device class, not just the major class bits.
        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
            deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) return true
        val uuids = runCatching { dev.uuids }.getOrNull().orEmpty()
        return uuids.any { it.uuid == AA_WIRELESS_UUID }
    }

    @SuppressLint("MissingPermission")
    private fun isConnected(dev: BluetoothDevice): Boolean =
        runCatching { BluetoothDevice::class.java.getMethod("isConnected").invoke(dev) as Boolean }.getOrDefault(false)

    @SuppressLint("MissingPermission")
    private fun removeBond(dev: BluetoothDevice): Boolean =
        runCatching { BluetoothDevice::class.java.getMethod("removeBond").invoke(dev) as Boolean }.getOrDefault(false)

    private val AA_WIRELESS_UUID: UUID = UUID.fromString("4de17a00-52cb-11e6-bdf4-0800200c9a66")
}
