/*
 * Robolectric tests for GuideActivity's step pages and for GuideSteps and GuidePrefs. Buttons are
 * found by their label across the whole decor view, and the "n / total" counter text shows which
 * step is on screen. Confirmations saved through GuidePrefs carry over to a new activity, while
 * GuideSteps.isDone lets a live check override a stored confirmation.
 */
package com.torvitro.auto.guide

import com.torvitro.auto.Host
import com.torvitro.auto.R
import com.torvitro.auto.account.AccountStore
import com.torvitro.auto.store.StoreActivity
import com.torvitro.auto.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private fun open() = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
    private fun root(g: GuideActivity) = g.window.decorView
    private fun click(g: GuideActivity, res: Int) =
        views(root(g)).filterIsInstance<android.widget.Button>().first { it.text == g.getString(res) }.performClick()
    private fun shows(g: GuideActivity, text: String) = views(root(g)).any { it is android.widget.TextView && it.text == text }

    @Test
    fun walksForwardAndBackAndFinishes() {
        val g = open()
        assertTrue(shows(g, "1 / 5"))
        click(g, R.string.guide_skip_next)                  // firmware: not done yet
        assertTrue(shows(g, "2 / 5"))
        click(g, R.string.guide_prev)
        assertTrue(shows(g, "1 / 5"))
        // The last Button on a page is taken as the forward button; four presses from step 1 reach
        // step 5.
        repeat(4) { views(root(g)).filterIsInstance<android.widget.Button>().last().performClick() }
        assertTrue(shows(g, "5 / 5"))
        click(g, R.string.guide_finish)
        assertTrue(g.isFinishing)
    }

    @Test
    fun actionButtonsOpenTheirScreens() {
        val g = open()
        click(g, R.string.guide_fw_action)
        // The firmware action starts an activity whose intent carries update_now = true.
        assertTrue(shadowOf(g).nextStartedActivity.getBooleanExtra("update_now", false))
        click(g, R.string.guide_skip_next)
        click(g, R.string.guide_tube_action)
        assertEquals(StoreActivity::class.java.name, shadowOf(g).nextStartedActivity.component?.className)
        click(g, R.string.guide_skip_next)
        click(g, R.string.guide_aa_action)
        // The third action launches a component in another app's package, not one of this app's
        // screens.
        assertEquals("com.google.android.projection.gearhead", shadowOf(g).nextStartedActivity.component?.packageName)
    }

    @Test
    fun samsungGetsTheWifiStepAndItsAction() {
        ShadowBuild.setManufacturer("samsung")
        val g = open()
        // With this manufacturer set, the guide has six steps, and four forward presses reach the
        // Wi-Fi step.
        assertTrue(shows(g, "1 / 6"))
        repeat(4) { views(root(g)).filterIsInstance<android.widget.Button>().last().performClick() }
        assertTrue(shows(g, g.getString(R.string.guide_wifi_title)))
        click(g, R.string.guide_wifi_action)
        // The Wi-Fi action opens the settings screen by its action string.
        assertEquals("android.settings.WIFI_INTELLIGENT_SETTINGS", shadowOf(g).nextStartedActivity.action)
    }

    @Test
    fun aConfirmationLasts() {
        val g = open()
        click(g, R.string.guide_skip_next); click(g, R.string.guide_skip_next)
        click(g, R.string.guide_confirm_next)               // aa_dev is judged by the user alone
        assertTrue(GuidePrefs.isConfirmed(Host.app, "aa_dev"))
        val again = open()
        click(again, R.string.guide_skip_next); click(again, R.string.guide_skip_next)
        // A new activity on the same step shows the done badge and a plain next button instead of
        // the confirm button.
        assertTrue(shows(again, again.getString(R.string.guide_done_badge)))
        assertTrue(shows(again, again.getString(R.string.guide_next)))
    }

    @Test
    fun aLiveCheckWinsOverTheConfirmation() {
        val firmware = GuideSteps.all.first { it.id == "firmware" }
        GuidePrefs.confirm(Host.app, "firmware")
        // A confirmation alone does not complete "firmware"; isDone turns true only after
        // AccountStore records video mode.
        assertFalse(GuideSteps.isDone(Host.app, firmware))
        AccountStore(Host.app).firmwareMode = "video"
        assertTrue(GuideSteps.isDone(Host.app, firmware))
        // For "aa_unknown", a confirmation alone makes isDone true.
        assertTrue(GuideSteps.isDone(Host.app, GuideSteps.all.first { it.id == "aa_unknown" }.also {
            GuidePrefs.confirm(Host.app, it.id) }))
    }
}
