package com.torvitro.auto

import android.content.Intent
import android.widget.Button
import com.torvitro.auto.account.VideoModeActivity
import com.torvitro.auto.device.DeviceControlActivity
import com.torvitro.auto.device.DiagnosticActivity
import com.torvitro.auto.guide.GuideActivity
import com.torvitro.auto.guide.GuidePrefs
import com.torvitro.auto.remote.RemoteActivity
import com.torvitro.auto.store.StoreActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun homeButtonsOpenTheirScreens() {
        GuidePrefs.markAutoShown(Host.app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
}
