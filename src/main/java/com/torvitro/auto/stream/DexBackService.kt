package com.torvitro.auto.stream

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import com.torvitro.auto.device.TorvitroClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Handles car BACK events: inside an app it performs GLOBAL_ACTION_BACK, at the
 * DeX home it switches back to AA.
 *
 * Tracks the foreground package from window state changes and reacts to
 * ACTION_CAR_BACK broadcasts or direct calls to deliverCarBack().
 */
class DexBackService : AccessibilityService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var carBackReceiver: BroadcastReceiver? = null

    private var lastBackAt: Long = 0L
    @Volatile private var foregroundPkg: String = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        val filter = IntentFilter(ACTION_CAR_BACK)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.action == ACTION_CAR_BACK) onCarBack()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the export flag is passed; NOT_EXPORTED limits delivery to
            // broadcasts from this app.
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
        carBackReceiver = receiver
        Log.i(TAG, "DexBackService connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString().orEmpty()
        // Events without a package name keep the last known foreground package.
        if (pkg.isNotEmpty()) {
            foregroundPkg = pkg
            Log.d(TAG, "foreground=$pkg")
        }
    }
    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        carBackReceiver?.let {
            // Unregistering can throw if registration did not stick; the error is ignored so
            // teardown continues.
            try { unregisterReceiver(it) } catch (_: Throwable) {}
        }
        carBackReceiver = null
        // Clears only if still pointing at this service, so a newer connected instance stays
        // reachable.
        if (instance === this) instance = null
        // Cancels any exitToAa call still running.
        scope.cancel()
        return super.onUnbind(intent)
    }

    fun onCarBack() {
        val now = SystemClock.uptimeMillis()
        // Uses uptime, so wall-clock changes don't affect it. With DEBOUNCE_MS 250, BACKs at 1000
        // and 1200 ms handle only the first, while one at 1260 is handled. Dropped events don't
        // move lastBackAt.
        if (now - lastBackAt < DEBOUNCE_MS) return
        lastBackAt = now

        // Until a window change is seen, foregroundPkg is empty, which counts as in-app and sends
        // GLOBAL_ACTION_BACK.
        if (isDexHome(foregroundPkg)) {
            Log.i(TAG, "at DeX home ($foregroundPkg) → empty stack → return to AA")
            exitToAa()
        } else {
            Log.i(TAG, "in-app ($foregroundPkg) → GLOBAL_ACTION_BACK")
            performGlobalAction(GLOBAL_ACTION_BACK)
        }
    }

    private fun exitToAa() {
        scope.launch {
            // Runs on Dispatchers.Default so the shell call stays off the main thread. Any
            // exception becomes null and is only logged.
            val out = runCatching<String?> { TorvitroClient().xcgi(MODE_SWITCH_AA_CMD) }.getOrNull()
            Log.i(TAG, "exitToAa xcgi -> ${out?.take(80)}")
        }
    }

    private fun isDexHome(pkg: String): Boolean =
        pkg.isNotEmpty() && pkg in DEX_HOME_PACKAGES

    companion object {
        private const val TAG = "DexBackService"

        /** Broadcast action that triggers car BACK handling. */
        const val ACTION_CAR_BACK = "com.torvitro.action.CAR_BACK"

        // Minimum interval between handled BACK events.
        private const val DEBOUNCE_MS = 250L

        @Volatile private var instance: DexBackService? = null

        /**
         * Delivers a car BACK event directly to the connected service without a
         * broadcast. Returns true if the service is connected and the event was
         * delivered, false otherwise.
         */
        fun deliverCarBack(): Boolean {
            val svc = instance ?: return false
            svc.onCarBack()
            return true
        }

        // Runs mode_switch.sh with "aa" from the first executable location found.
        private const val MODE_SWITCH_AA_CMD =
            "for p in /mnt/sink/usr/bin/mode_switch.sh /tmp/sink/usr/bin/mode_switch.sh mode_switch.sh; do [ -x \"\$p\" ] && { \"\$p\" aa; exit 0; }; done; mode_switch.sh aa 2>/dev/null"

        /** Package names that indicate the DeX desktop launcher / SystemUI. */
        private val DEX_HOME_PACKAGES = setOf(
            "com.sec.android.app.desktoplauncher", // DeX launcher
            "com.samsung.desktopsystemui",         // DeX SystemUI
        )
    }
}
