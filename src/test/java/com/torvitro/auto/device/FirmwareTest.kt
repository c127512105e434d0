/*
 * Robolectric tests for the firmware flow, reached through MainActivity's firmware button and
 * through FirmwareUpdater directly, plus DongleRegistrar and TorvitroClient.parseAaSession. home()
 * marks the auto guide shown and grants NEARBY_WIFI_DEVICES before opening the main screen,
 * optionally with the update-now intent. Button-driven tests pass through or hide the power guide,
 * then go through registration, a consent dialog found by its checkbox, and the update. At the end
 * they check what the box stub, AccountStore and the backend hold.
 */
package com.torvitro.auto.device

import android.Manifest
import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import com.torvitro.auto.Host
import com.torvitro.auto.MainActivity
import com.torvitro.auto.R
import com.torvitro.auto.account.AccountStore
import com.torvitro.auto.account.BackendClient
import com.torvitro.auto.account.DongleRegistrar
import com.torvitro.auto.guide.GuidePrefs
import com.torvitro.stubs.Box
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    private val backend = Host.backend()

    private fun home(intentUpdate: Boolean = false): MainActivity {
        GuidePrefs.markAutoShown(Host.app)
        shadowOf(Host.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // Only intentUpdate = true passes updateNowIntent; otherwise the activity is built with a
        // null intent.
        val intent = if (intentUpdate) MainActivity.updateNowIntent(Host.app) else null
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun fwText(main: MainActivity) = main.findViewById<Button>(R.id.fwButton).text.toString()

    @Test
    fun firmwareButtonUpdatesTheBoxAfterRegistrationAndConsent() {
        val box = Host.box()
        val store = Host.login(backend)
        val main = home()
        main.findViewById<Button>(R.id.fwButton).performClick()
        Host.click()                                            // the power guide
        Host.waitUntil { consentShowing() }
        checkConsent()
        // This second click confirms the consent dialog once its checkbox is ticked.
        Host.click()
        Host.waitUntil(60) { fwText(main) == main.getString(R.string.fw_done_btn) }
        // After the update, the box runs 2.1.3 and has rebooted once, the store records video mode
        // and consent version 1.0, and the backend holds the box under its chip serial with one
        // video-mode consent.
        assertEquals("2.1.3", box.appver)
        assertEquals(1, box.reboots)
        assertEquals("video", store.firmwareMode)
        assertEquals("1.0", store.videoModeConsentVersion)
        assertEquals("TV-A1", backend.dongles.getValue("CHIP-8F3A21").model)
        assertEquals("video-mode", backend.consents.single().getString("kind"))
    }

    @Test
    fun aLoginAskedForByRegistrationStartsTheCheckAgain() {
        Host.box()
        val store = Host.login(backend)
        hidePowerGuide()
        val main = home()
        main.findViewById<Button>(R.id.fwButton).performClick()
        store.clear()                                           // signed out while the box is checked
        // With the store cleared, registration asks for a login, which shows up as an activity
        // started for result while the button still reads fw_check.
        Host.waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        assertEquals(main.getString(R.string.fw_check), fwText(main))
        // Logging in through BackendClient fills the store before the result is delivered, so the
        // check starts again and reaches the consent dialog.
        runBlocking { BackendClient(store).login("driver@example.com", "secret-pass").getOrThrow() }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Host.waitUntil { consentShowing() }
    }

    /**
     * Any dialog that contains a CheckBox counts as the consent dialog; findCheck searches depth
     * first and returns the first CheckBox, or null.
     */
    private fun consentShowing() = Host.dialog()?.let { d -> findCheck(d.window!!.decorView) } != null
    private fun findCheck(v: android.view.View): CheckBox? = when (v) {
        is CheckBox -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findCheck(v.getChildAt(it)) }
        else -> null
    }
    private fun checkConsent() { findCheck(Host.dialog()!!.window!!.decorView)!!.isChecked = true }

    @Test
    fun updateIntentFindsTheBoxUpToDate() {
        // The box already runs 2.1.3 and the consent is stored, so the update intent alone starts
        // the check, and the button reports up to date without a click.
        Host.box { Box(it, appver = "2.1.3") }
        Host.login(backend).videoModeConsentVersion = "1.0"
        hidePowerGuide()
        val main = home(intentUpdate = true)
        Host.waitUntil { fwText(main) == main.getString(R.string.fw_uptodate_btn, "2.1.3") }
    }

    @Test
    fun firmwareButtonSaysWhenTheBoxIsNotReachable() {
        Host.box().stop()
        Host.login(backend)
        hidePowerGuide()
        val main = home()
        main.findViewById<Button>(R.id.fwButton).performClick()
        Host.waitUntil { fwText(main) == main.getString(R.string.fw_notreachable_btn) }
    }

    private fun hidePowerGuide() =
        Host.app.getSharedPreferences("torvitro_prefs", 0).edit().putBoolean("power_guide_hidden", true).apply()

    /** Runs a mode switch to video on the main looper and answers its network requests. */
    private fun switchSteps(): List<FirmwareUpdater.Step> {
        // Every step is collected through the callback, and the wait ends at the first step that
        // is not Progress, so the returned list ends with the outcome.
        val steps = mutableListOf<FirmwareUpdater.Step>()
        MainScope().launch { FirmwareUpdater(Host.app).switchMode("video", "Torvitro-") { steps.add(it) } }
        Host.waitUntil(60) { steps.lastOrNull().let { it != null && it !is FirmwareUpdater.Step.Progress } }
        return steps
    }

    @Test
    fun installStatePollingEndsInDoneFailureOrRecheck() {
        Host.box()
        assertEquals(FirmwareUpdater.Step.Done("2.1.3"), switchSteps().last())
        // With failCode 7 set on the box stub, polling ends in Failed with that code; with silent
        // set, it ends in NeedsRecheck for the version it tried to install.
        Host.box().failCode = 7
        assertEquals(FirmwareUpdater.Step.Failed("install code 7"), switchSteps().last())
        Host.box().silent = true
        assertEquals(FirmwareUpdater.Step.NeedsRecheck("2.1.3"), switchSteps().last())
    }

    @Test
    fun registrationNeedsFirmwareWithoutIdentity() = runBlocking {
        Host.box { Box(it, chipId = null) }
        Host.login(backend)
        val registrar = DongleRegistrar(Host.app)
        // Without a chip id, registration by default returns NeedsFirmware; with allowStockSerial
        // it registers the stock serial and the box is eligible.
        assertEquals(DongleRegistrar.Result.NeedsFirmware, registrar.run(TorvitroClient()))
        val stock = registrar.run(TorvitroClient(), allowStockSerial = true) as DongleRegistrar.Result.Registered
        assertEquals("TVB-000123", stock.serial)
        assertTrue(stock.eligible)
    }

    @Test
    fun parseAaSessionTellsTheDesktopHeadUnitFromARewrittenCar() {
        val c = TorvitroClient()
        // A session whose model names the desktop head unit counts as a DHU.
        val dhu = c.parseAaSession("[aa] HeadUnit make=Google; model=Desktop Head Unit; year=2019; protocol=1.6; resolution=1280x720")!!
        assertTrue(dhu.isDhu())
        // The same model followed by shim lines that report a rewritten make counts as a car: the
        // make comes from the shim line, and isDhu is false.
        val car = c.parseAaSession("x\n[aa] HeadUnit make=Google; model=Desktop Head Unit; year=2023\nshim: active\nshim: make was Kia, sent Google\n")!!
        assertEquals("Kia", car.make)
        assertTrue(car.shimActive && car.shimRewroteMake && !car.isDhu())
        // A log with no HeadUnit session line parses to null.
        assertEquals(null, c.parseAaSession("[boot] no session"))
    }
}
