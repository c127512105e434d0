/*
 * Robolectric tests for DeviceControlActivity: opening it registers the box stub, the settings
 * list writes changes to the box and resets them, and the delay setting goes through CarSync.
 * screen() hides the power guide and then builds the activity, and the tests wait for the dcStatus
 * text or for the dcSettings list to fill, because both are filled after the screen opens. CarSync
 * is also checked on its own for clamping and broadcasting.
 */
package com.torvitro.auto.device

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torvitro.auto.Host
import com.torvitro.auto.R
import com.torvitro.auto.remote.CarSync
import com.torvitro.auto.textView
import com.torvitro.auto.views
import com.torvitro.stubs.Box
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceControlTest {
    private val backend = Host.backend()

    private fun open(): DeviceControlActivity = screen().get()

    private fun screen(): ActivityController<DeviceControlActivity> {
        // The preference is written on every open, so each screen a test opens skips the power
        // guide.
        Host.app.getSharedPreferences("torvitro_prefs", 0).edit().putBoolean("power_guide_hidden", true).apply()
        return Robolectric.buildActivity(DeviceControlActivity::class.java).setup()
    }

    private fun status(a: DeviceControlActivity) = a.findViewById<TextView>(R.id.dcStatus).text.toString()

    @Test
    fun openingRegistersTheBoxOrSaysWhyNot() {
        Host.box()
        // Three openings in turn: without a login the status asks for one, then with a login but
        // the box stopped it says not reachable, and finally, with the box running, the box
        // registers.
        val anonymous = open()
        Host.waitUntil { status(anonymous) == anonymous.getString(R.string.reg_login_required) }
        Host.login(backend)
        Host.box().stop()
        val unreachable = open()
        Host.waitUntil { status(unreachable) == unreachable.getString(R.string.reg_not_reachable) }
        Host.box()
        val a = open()
        Host.waitUntil { status(a) == a.getString(R.string.reg_registered_eligible) }
        // Exactly one dongle is stored, under the box's chip serial.
        assertEquals("CHIP-8F3A21", backend.dongles.values.single().serial)
    }

    @Test
    fun settingsAreSavedToTheBoxAndReset() {
        val box = Host.box()
        val screen = screen()
        val a = screen.get()
        val list = a.findViewById<android.view.ViewGroup>(R.id.dcSettings)
        Host.waitUntil { list.childCount > 0 }
        screen.pause().stop()                                      // Home, then back
        // Emptying the list while stopped shows that the rows are rebuilt on restart rather than
        // kept from the first load.
        list.removeAllViews()
        screen.restart().resume()
        Host.waitUntil { list.childCount > 0 }
        (textView(list, a.getString(R.string.setting_wifi)).parent as android.view.View).performClick()
        val items = (Host.dialog() as AlertDialog).listView
        items.performItemClick(items.adapter.getView(1, null, items), 1, 1)      // channel 36
        // The save is confirmed by a toast before the box stub is checked.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.dc_saved) }
        assertEquals(36, box.settings["wifi"])
        // A checkbox row saves as soon as it changes, with no dialog, so the box's vid value drops
        // to 0.
        views(list).filterIsInstance<CheckBox>().first { it.text == a.getString(R.string.setting_vid) }.isChecked = false
        Host.waitUntil { box.settings["vid"] == 0 }
        Host.waitUntil { textView(list, a.getString(R.string.setting_wifi)).text.endsWith("36") }

        a.findViewById<android.view.View>(R.id.dcReset).performClick()
        // Reset takes a confirming click in a dialog, after which every setting on the box equals
        // Box.DEFAULTS.
        Host.click()
        Host.waitUntil { box.settings == Box.DEFAULTS }
    }

    @Test
    fun delayIsSetInCarSync() {
        Host.box()
        val a = open()
        val list = a.findViewById<android.view.ViewGroup>(R.id.dcSettings)
        Host.waitUntil { list.childCount > 0 }
        (textView(list, a.getString(R.string.setting_delay)).parent as android.view.View).performClick()
        // The delay dialog holds exactly one EditText. After the confirming click, CarSync already
        // holds 250 with no wait, while the row label updates later.
        views(Host.dialog()!!.window!!.decorView).filterIsInstance<EditText>().single().setText("250")
        Host.click()
        assertEquals(250, CarSync.get(a))
        Host.waitUntil { textView(list, a.getString(R.string.setting_delay)).text.contains("250 ms") }
    }

    @Test
    fun carSyncClampsAndPushesToEveryApp() {
        CarSync.set(Host.app, 500)
        // 500 is above the limit, so the stored value is CarSync.MAX_MS; -10 ends up as 0, as the
        // "ms" extra of the last broadcast shows.
        assertEquals(CarSync.MAX_MS, CarSync.get(Host.app))
        CarSync.set(Host.app, -10)
        val pushed = shadowOf(Host.app).broadcastIntents.filter { it.action == "com.torvitro.SET_CAR_AV_DELAY" }.takeLast(12)
        // The test expects the last 12 SET_CAR_AV_DELAY broadcasts to name 12 different packages,
        // one intent for each target app.
        assertEquals(12, pushed.map { it.`package` }.toSet().size)
        assertEquals(0, pushed.last().getIntExtra("ms", -1))
    }
}
