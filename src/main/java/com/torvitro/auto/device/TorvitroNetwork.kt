package com.torvitro.auto.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Verwaltet Netzwerkanforderungen über ConnectivityManager.
 *
 * requestInternet(): fordert Handy‑Daten mit Internet an.
 *
 * connectDongleAp(): Verbindet mit dem WLAN des Dongles
 *   (Android 10+ WifiNetworkSpecifier). Dabei wird bewusst NICHT
 *   NET_CAPABILITY_INTERNET verlangt!
 *
 * Bei Präfix‑Suche wird zuerst per Scan die exakte SSID gesucht; wird keine
 * gefunden, kommt setSsidPattern() statt setSsid() zum Einsatz.
 */
class TorvitroNetwork(private val context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
    private val TAG = "TorvitroNetwork"

    suspend fun requestInternet(): Network? = suspendCancellableCoroutine { cont ->
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Resumes only once, even if later networks also become available.
                if (cont.isActive) cont.resume(network)
            }

            override fun onUnavailable() {
                if (cont.isActive) cont.resume(null)
            }
        }
        callbacks.add(cb)
        cm.requestNetwork(req, cb)
    }

    /** Exakte SSID per Scan ermitteln (erste SSID, die mit [prefix] beginnt). */
    fun resolveExactSsid(prefix: String): String? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val results = wm.scanResults
        // Surrounding quotes are trimmed before matching. The first match in scan order wins, and
        // an empty prefix matches any SSID.
        results?.asSequence()
            ?.mapNotNull { it.SSID?.trim('"') }
            ?.firstOrNull { it.startsWith(prefix) }
    } catch (e: Exception) {
        // Reading scan results can throw without location permission. Returning null here makes
        // connectDongleAp fall back to the prefix pattern.
        Log.w(TAG, "resolveExactSsid failed (permission?)", e); null
    }

    /**
     * Verbindet mit dem Dongle‑WLAN.
     *  - [prefix] = true  → sucht per Scan die exakte SSID, sonst setSsidPattern mit [ssid] als Präfix
     *  - [prefix] = false → verwendet die exakte [ssid]
     */
    suspend fun connectDongleAp(
        ssid: String,
        passphrase: String,
        prefix: Boolean = false,
        timeoutMs: Long = 45_000L
    ): Network? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "WifiNetworkSpecifier needs Android 10+"); return null
        }

        // Wenn Präfix: erst exakte SSID scannen (falls erlaubt), sonst Muster nutzen
        val exact = if (prefix) resolveExactSsid(ssid) else ssid
        // The pattern is used only when a prefix was requested and the scan found no match. The
        // raw ssid then becomes the prefix pattern.
        val usePrefix = prefix && exact == null
        val target = exact ?: ssid
        Log.d(TAG, "connectDongleAp target=$target usePrefix=$usePrefix")

        // On timeout this returns null, and the callback stays registered until release().
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val spec = WifiNetworkSpecifier.Builder().apply {
                    setWpa2Passphrase(passphrase)
                    if (usePrefix) {
                        setSsidPattern(
                            android.os.PatternMatcher(target, android.os.PatternMatcher.PATTERN_PREFIX)
                        )
                    } else {
                        setSsid(target)
                    }
                }.build()

                // NetworkRequest.Builder adds NET_CAPABILITY_INTERNET by default, so it must be
                // removed. Otherwise a dongle access point without upstream internet would never
                // satisfy the request.
                val req = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    // WICHTIG: KEIN INTERNET‑CAPABILITY!
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(spec)
                    .build()

                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.d(TAG, "dongle network available: $network")
                        // The callback can fire more than once. The guard makes sure the
                        // continuation resumes only once.
                        if (cont.isActive) cont.resume(network)
                    }

                    override fun onUnavailable() {
                        Log.w(TAG, "dongle network unavailable")
                        if (cont.isActive) cont.resume(null)
                    }
                }
                // Kept so release() can unregister it, which also withdraws the network request.
                callbacks.add(cb)
                cm.requestNetwork(req, cb)
            }
        }
    }

    fun release() {
        // Unregistering a callback that is already unregistered throws, so each call is wrapped.
        callbacks.forEach { runCatching { cm.unregisterNetworkCallback(it) } }
        callbacks.clear()
    }
}
