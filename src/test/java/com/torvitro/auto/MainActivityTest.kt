package com.torvitro.auto

import android.Manifest
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import com.torvitro.auto.account.VideoModeActivity
import com.torvitro.auto.device.DeviceControlActivity
import com.torvitro.auto.device.DiagnosticActivity
import com.torvitro.auto.guide.GuideActivity
import com.torvitro.auto.guide.GuidePrefs
import com.torvitro.auto.remote.RemoteActivity
import com.torvitro.auto.store.StoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(): MainActivity {
        GuidePrefs.markAutoShown(Host.app)
        shadowOf(Host.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun cell(main: MainActivity, index: Int) = (main.findViewById<GridLayout>(R.id.appGrid).getChildAt(index) as ViewGroup)

    @Test
    fun homeButtonsOpenTheirScreens() {
        val main = start()
        val screens = mapOf(
            R.id.guideButton to GuideActivity::class.java,
            R.id.videoModeButton to VideoModeActivity::class.java,
            R.id.deviceSettingsButton to DeviceControlActivity::class.java,
            R.id.remoteButton to RemoteActivity::class.java,
            R.id.storeButton to StoreActivity::class.java,
            R.id.diagnosticButton to DiagnosticActivity::class.java,
        )
        for ((button, screen) in screens) {
            main.findViewById<Button>(button).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun gridShowsInstalledAppsFullAndOpensTheStoreForOthers() {
        installApp("com.torvitro.netflix")
        val main = start()
        assertEquals(12, main.findViewById<GridLayout>(R.id.appGrid).childCount)
        assertEquals(0.35f, (cell(main, 0).getChildAt(0) as ImageView).alpha)   // tube: missing
        assertEquals(1f, (cell(main, 1).getChildAt(0) as ImageView).alpha)      // netflix: installed
        cell(main, 0).performClick()
        assertEquals(StoreActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun installedAppPassesTheFirmwareGate() {
        Host.newProcess()
        installApp("com.torvitro.netflix")
        val main = start()
        cell(main, 1).performClick()
        Host.click(DialogInterface.BUTTON_POSITIVE)                 // "update"
        val update = shadowOf(main).nextStartedActivity
        assertTrue(update.getBooleanExtra("update_now", false))
        cell(main, 1).performClick()
        Host.click(DialogInterface.BUTTON_NEGATIVE)                 // "later" launches it
        assertEquals("com.torvitro.netflix", shadowOf(main).nextStartedActivity.component?.packageName)
    }

    @Test
    fun withoutNearbyPermissionTheRationaleAsksForIt() {
        GuidePrefs.markAutoShown(Host.app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.click()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), request.requestedPermissions.toList())
    }

    @Test
    fun firstStartOpensTheGuideOnce() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(GuideActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
        assertTrue(Host.dialog()!!.isShowing)                       // the nearby-devices rationale
    }
}
