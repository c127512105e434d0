package com.torvitro.auto.stream

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.MediaRouter
import android.view.accessibility.AccessibilityEvent
import com.torvitro.auto.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamTest {

    /** The service as Android runs it once the user enables it: created, then connected. */
    private fun connected(foreground: String): DexBackService {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // uptime as on a running phone
        val svc = Robolectric.setupService(DexBackService::class.java)
        DexBackService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = foreground })
        return svc
    }

    private fun backs(svc: DexBackService) = shadowOf(svc).globalActionsPerformed.count { it == AccessibilityService.GLOBAL_ACTION_BACK }

    @Test
    fun carBackInAnAppGoesBackAndIsDebounced() {
        val svc = connected("com.torvitro.tube")
        Host.app.sendBroadcast(Intent(DexBackService.ACTION_CAR_BACK).setPackage(Host.app.packageName))
        Host.idle()
        assertEquals(1, backs(svc))
        assertTrue(DexBackService.deliverCarBack())                 // within 250 ms: dropped
        assertEquals(1, backs(svc))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        DexBackService.deliverCarBack()
        assertEquals(2, backs(svc))
    }

    @Test
    fun carBackAtTheDexHomeSwitchesTheBoxBackToAndroidAuto() {
        Host.backend()
        val box = Host.box()
        val svc = connected("com.sec.android.app.desktoplauncher")
        DexBackService.deliverCarBack()
        Host.waitUntil { box.mode == "aa" }
        assertEquals(0, backs(svc))
    }

    private fun torvitroRoute(router: MediaRouter): MediaRouter.UserRouteInfo {
        val route = router.createUserRoute(router.createRouteCategory("Wireless display", false))
        route.name = "Torvitro-8F3A"
        // A wireless display route, as the system lists the car's sink.
        MediaRouter.RouteInfo::class.java.getDeclaredField("mSupportedTypes").apply { isAccessible = true }
            .setInt(route, MediaRouter.ROUTE_TYPE_LIVE_VIDEO or MediaRouter.ROUTE_TYPE_USER)
        return route
    }

    private fun autoConnect(context: Context = Host.app): MutableList<DexAutoConnect.Result> {
        val results = mutableListOf<DexAutoConnect.Result>()
        DexAutoConnect.autoConnect(context, listener = object : DexAutoConnect.Listener {
            override fun onResult(result: DexAutoConnect.Result) { results.add(result) }
        })
        return results
    }

    @Test
    fun autoConnectSelectsTheCarRouteNowLaterOrNever() {
        val router = Host.app.getSystemService(MediaRouter::class.java)
        val notFound = autoConnect()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(listOf(DexAutoConnect.Result.ROUTE_NOT_FOUND), notFound)

        val later = autoConnect()
        assertTrue(later.isEmpty())
        val route = torvitroRoute(router)
        router.addUserRoute(route)
        assertEquals(listOf(DexAutoConnect.Result.CONNECTED), later)

        assertEquals(listOf(DexAutoConnect.Result.CONNECTED), autoConnect())   // found at once
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(listOf(DexAutoConnect.Result.CONNECTED), later)            // the timeout adds nothing
    }

    @Test
    fun autoConnectWithoutMediaRouterIsUnsupported() {
        val noRouter = object : ContextWrapper(Host.app) {
            override fun getApplicationContext(): Context = this
            override fun getSystemService(name: String): Any? =
                if (name == Context.MEDIA_ROUTER_SERVICE) null else super.getSystemService(name)
        }
        assertEquals(listOf(DexAutoConnect.Result.UNSUPPORTED), autoConnect(noRouter))
    }

    @Test
    fun openDexSettingsStartsTheFirstScreenThatResolves() {
        // Robolectric resolves any explicit component, so the DeX settings come first.
        assertTrue(DexAutoConnect.openDexSettings(Host.app))
        assertEquals("com.samsung.android.settings.desktopmode",
            shadowOf(Host.app).nextStartedActivity.component?.packageName)
    }
}
