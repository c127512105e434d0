package com.torvitro.auto.stream

import android.content.Context
import android.content.Intent
import android.media.MediaRouter
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

/**
 * Best-effort auto-selection of the head unit's wireless-display route via the
 * public MediaRouter API. We select the first enabled route whose name starts
 * with "Torvitro"; if none, we scan for a fixed window and otherwise report
 * [Result.ROUTE_NOT_FOUND].
 */
object DexAutoConnect {

    private const val TAG = "DexAutoConnect"
    private const val SINK_NAME_PREFIX = "Torvitro"

    enum class Result { CONNECTED, ROUTE_NOT_FOUND, UNSUPPORTED }

    interface Listener { fun onResult(result: Result) }

    /**
     * MediaRouter is NOT thread-safe: addCallback/removeCallback/selectRoute must be on the
     * main thread, so we marshal the whole routine onto the main looper.
     */
    fun autoConnect(context: Context, scanMs: Long = 8000L, listener: Listener? = null) {
        // The pending timeout holds this context for up to scanMs (8000 by default), so the
        // application context is kept rather than the caller's.
        val app = context.applicationContext
        val run = Runnable { doAutoConnect(app, scanMs, listener) }
        // On the main thread this runs synchronously, so the listener can fire before autoConnect
        // returns. Elsewhere the listener fires later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
    }

    private fun doAutoConnect(context: Context, scanMs: Long, listener: Listener?) {
        val router = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter
        if (router == null) {
            Log.w(TAG, "MediaRouter unavailable")
            listener?.onResult(Result.UNSUPPORTED)
            return
        }
        val handler = Handler(Looper.getMainLooper())
        var done = false
        var cb: MediaRouter.Callback? = null

        fun finish(result: Result) {
            // Both a route callback and the timeout can call finish, and the timeout is never
            // cancelled, so this guard keeps the listener to a single result and turns later calls
            // into no-ops.
            if (done) return
            done = true
            // Remove callback before notifying — prevents late route callbacks
            // from firing the listener after we've already resolved.
            cb?.let { callback -> runCatching { router.removeCallback(callback) } }
            Log.d(TAG, "autoConnect result=$result")
            listener?.onResult(result)
        }

        // Try immediate selection first.
        if (trySelectExisting(router, MediaRouter.ROUTE_TYPE_LIVE_VIDEO)) {
            finish(Result.CONNECTED)
            return
        }

        // Set up callback to react when new routes appear.
        val callback = object : MediaRouter.SimpleCallback() {
            override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) {
                if (matches(route)) {
                    // CONNECTED is reported even if selectRoute threw, since that failure is
                    // swallowed.
                    runCatching { r.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, route) }
                    finish(Result.CONNECTED)
                }
            }
            override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) {
                if (matches(route)) {
                    runCatching { r.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, route) }
                    finish(Result.CONNECTED)
                }
            }
        }
        // Set before registering so that finish can always remove this callback.
        cb = callback
        // If registration throws, only the timeout can resolve the call.
        runCatching { router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) }

        // Timeout — if nothing matched.
        handler.postDelayed({
            if (!done) {
                // One final scan attempt.
                if (trySelectExisting(router, MediaRouter.ROUTE_TYPE_LIVE_VIDEO)) {
                    finish(Result.CONNECTED)
                } else {
                    finish(Result.ROUTE_NOT_FOUND)
                }
            }
        }, scanMs)
    }

    /** A route is the head unit if its name begins with the Torvitro sink name and it is enabled. */
    private fun matches(info: MediaRouter.RouteInfo?): Boolean =
        info != null && info.name?.toString()?.startsWith(SINK_NAME_PREFIX, ignoreCase = true) == true && info.isEnabled

    private fun trySelectExisting(router: MediaRouter, type: Int): Boolean {
        // The first matching route in the router's order wins.
        for (i in 0 until router.routeCount) {
            val route = router.getRouteAt(i)
            if (matches(route)) {
                Log.d(TAG, "select existing WFD route: ${route.name}")
                runCatching { router.selectRoute(type, route) }
                return true
            }
        }
        return false
    }

    /**
     * Attempt to open Samsung DeX settings (or a generic Cast picker) as a fallback
     * when auto-connect fails. Returns true if an intent was dispatched.
     */
    fun openDexSettings(context: Context): Boolean {
        val pm = context.packageManager
        val candidates = listOf(
            Intent().apply { setClassName("com.samsung.android.settings.desktopmode",
                "com.samsung.android.settings.desktopmode.SecDesktopModeSettingsActivity") },
            Intent("com.samsung.desktopmode.action.DEX_SETTINGS"),
            Intent("com.samsung.settings.CONNECTED_DEVICES"),
            Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
            Intent(Settings.ACTION_CAST_SETTINGS),
        )
        // List order is priority: the first intent that resolves is started, and later ones are
        // not tried even if that start throws.
        for (intent in candidates) {
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(pm) != null) {
                return runCatching { context.startActivity(intent); true }.getOrDefault(false)
            }
        }
        Log.w(TAG, "no DeX/cast settings intent resolved")
        return false
    }
}
