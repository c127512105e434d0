/*
 * Robolectric tests drive VideoModeActivity through its states: guidance toward login and box
 * registration, the consent card, the enabled card with mode switching, and phone preparation
 * steps. Each test sets up a box stub and the backend stub through Host, often registers the box
 * with DongleRegistrar, then opens the activity and waits for a view, text, dialog or toast to
 * reach the expected value. The consent version stored in AccountStore decides whether the consent
 * card or the enabled card appears, so the helpers set it before the screen opens.
 */
package com.torvitro.auto.account

import android.Manifest
import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.material.checkbox.MaterialCheckBox
import com.torvitro.auto.Host
import com.torvitro.auto.R
import com.torvitro.auto.device.DeviceControlActivity
import com.torvitro.auto.device.TorvitroClient
import com.torvitro.auto.views
import com.torvitro.stubs.Box
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoModeTest {
    /**
     * Backend stub for the whole class; its consents list shows what the activity sent when the
     * user agreed.
     */
    private val backend = Host.backend()

    init {
        // Marks the power guide as hidden before any screen opens; tests elsewhere that leave it
        // unset have to click through it first.
        Host.app.getSharedPreferences("torvitro_prefs", 0).edit().putBoolean("power_guide_hidden", true).apply()
    }

    private fun open() = Robolectric.buildActivity(VideoModeActivity::class.java).setup().get()
    /**
     * Only VISIBLE counts, so a GONE or INVISIBLE view reads as not shown.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A logged-in user whose box (of [model]) is registered to the account. */
    private fun registered(model: String = "TV-A1", appver: String = "2.0.0"): AccountStore {
        // The order matters: the box stub must exist before login and registration, and
        // runBlocking makes registration finish before any test opens the screen. "TV-A1" is the
        // model the other tests use for a supported box, and "TV-X9" is the one expected to be
        // refused.
        Host.box { Box(it, model = model, appver = appver) }
        val store = Host.login(backend)
        runBlocking { DongleRegistrar(Host.app).run(TorvitroClient()) }
        return store
    }

    @Test
    fun guidanceLeadsToLoginThenToTheDevice() {
        val vm = open()
        assertEquals(vm.getString(R.string.vm_need_login), text(vm, R.id.vmGuidanceText))
        vm.findViewById<View>(R.id.vmGuidanceButton).performClick()
        val login = shadowOf(vm).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        // The login is made in the backend before the result is delivered, so the activity
        // re-checks with a logged-in store and moves on to the dongle guidance.
        Host.login(backend)
        shadowOf(vm).receiveResult(login.intent, Activity.RESULT_OK, null)
        assertEquals(vm.getString(R.string.vm_need_dongle), text(vm, R.id.vmGuidanceText))
        vm.findViewById<View>(R.id.vmGuidanceButton).performClick()
        // Once the user is logged in but no box is registered, the same guidance button leads to
        // DeviceControlActivity instead of the login screen.
        assertEquals(DeviceControlActivity::class.java.name, shadowOf(vm).nextStartedActivity.component?.className)
    }

    @Test
    fun aBoxTheBackendDoesNotSupportGetsTheNotSupportedGuidance() {
        // The box registers, but the guidance reports it as not eligible; the wait itself is the
        // assertion.
        registered(model = "TV-X9")
        val vm = open()
        Host.waitUntil { text(vm, R.id.vmGuidanceText) == vm.getString(R.string.vm_not_eligible) }
    }

    @Test
    fun consentIsRecordedOrItsRefusalShown() {
        val store = registered()
        val vm = open()
        Host.waitUntil { shown(vm, R.id.vmConsentCard) }
        val agree = vm.findViewById<View>(R.id.vmAgreeButton)
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled)
        vm.findViewById<MaterialCheckBox>(R.id.vmAgreeCheck).isChecked = true
        assertTrue(agree.isEnabled)
        val id = store.dongleId
        store.dongleId = 999                                       // not this user's box
        agree.performClick()
        // The backend's refusal message is shown inside the vm_consent_failed text.
        Host.waitUntil { text(vm, R.id.vmStatus) == vm.getString(R.string.vm_consent_failed, "등록되지 않은 기기입니다.") }
        // Restoring the real dongleId lets the second click succeed, and the refused attempt
        // records nothing, so exactly one consent exists afterwards.
        store.dongleId = id
        agree.performClick()
        Host.waitUntil { shown(vm, R.id.vmEnabledCard) }
        // Right after consent, the current mode reads as unknown, because the store has no
        // firmwareMode yet.
        assertEquals(vm.getString(R.string.vm_current_mode, vm.getString(R.string.vm_mode_unknown)), text(vm, R.id.vmCurrentMode))
        assertEquals(id, backend.consents.single().getInt("dongle"))
    }

    private fun enabled(store: AccountStore): VideoModeActivity {
        // Storing the current CONSENT_VERSION before opening skips the consent card and leads
        // straight to the enabled card.
        store.videoModeConsentVersion = VideoModeActivity.CONSENT_VERSION
        val vm = open()
        Host.waitUntil { shown(vm, R.id.vmEnabledCard) }
        return vm
    }

    private fun switch(vm: VideoModeActivity, button: Int, toast: String) {
        vm.findViewById<View>(button).performClick()
        // The switch outcome is known only from its toast, so the wait allows a longer limit than
        // the default.
        Host.waitUntil(60) { ShadowToast.showedToast(toast) }
    }

    @Test
    fun switchesBetweenVideoAndGeneral() {
        val store = registered()
        // Granting BLUETOOTH_CONNECT in advance keeps the video mode's permission request from
        // interrupting the switches below.
        shadowOf(Host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val vm = enabled(store)
        switch(vm, R.id.vmApplyVideoButton, vm.getString(R.string.vm_switch_done, vm.getString(R.string.vm_mode_video)))
        assertEquals("video", store.firmwareMode)
        Host.waitUntil { text(vm, R.id.vmCurrentMode) == vm.getString(R.string.vm_current_mode, vm.getString(R.string.vm_mode_video)) }
        // Asking for video again while already in video reports up to date instead of switching.
        switch(vm, R.id.vmApplyVideoButton, vm.getString(R.string.vm_switch_uptodate))
        switch(vm, R.id.vmSwitchGeneralButton, vm.getString(R.string.vm_switch_done, vm.getString(R.string.vm_mode_general)))
        assertEquals("general", store.firmwareMode)
        // With the box stub stopped, the same button reports that the box is not reachable.
        Host.box().stop()
        switch(vm, R.id.vmApplyVideoButton, vm.getString(R.string.vm_switch_notreachable))
    }

    @Test
    fun aModeWithoutABuildSaysSo() {
        // The "TV-A2" box has no general build, so the general button opens a dialog with the
        // no-general body instead of showing a toast.
        val vm = enabled(registered(model = "TV-A2"))
        vm.findViewById<View>(R.id.vmSwitchGeneralButton).performClick()
        Host.waitUntil { views(Host.dialog()!!.window!!.decorView).any { it is TextView && it.text == vm.getString(R.string.vm_switch_nogeneral_body) } }
    }

    @Test
    fun videoModeAsksForBluetoothThenPreparesThePhone() {
        val store = registered()
        store.firmwareMode = "video"
        store.videoModeConsentVersion = VideoModeActivity.CONSENT_VERSION
        val screen = Robolectric.buildActivity(VideoModeActivity::class.java).setup()
        val vm = screen.get()
        Host.waitUntil { shown(vm, R.id.vmEnabledCard) }
        val request = shadowOf(vm).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions.single())
        screen.pause()                                             // the system's permission dialog
        // A grant result of -1 is PERMISSION_DENIED, and it is delivered while the activity is
        // paused, as it would be behind the system dialog.
        vm.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        screen.resume()
        // After the refusal, preparation goes on and ends in the vm_prep_need_shizuku toast, while
        // the enabled card stays visible.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == vm.getString(R.string.vm_prep_need_shizuku) }
        Host.waitUntil { shown(vm, R.id.vmEnabledCard) }
        assertSame(request, shadowOf(vm).lastRequestedPermission)  // a refusal is not asked again
    }

    @Test
    fun onSamsungTheWifiSwitchHelpShows() {
        ShadowBuild.setManufacturer("samsung")
        Settings.Global.putString(Host.app.contentResolver, "network_avoid_bad_wifi", "0")
        Settings.Global.putString(Host.app.contentResolver, "wifi_watchdog_poor_network_test_enabled", "0")
        // The manufacturer and these three global settings are set before anything opens; with
        // them, the screen both opens a dialog with the Wi-Fi body and puts the Wi-Fi card text
        // into the guidance view.
        Settings.Global.putString(Host.app.contentResolver, "sem_wifi_switch_to_better_wifi_enabled", "1")
        shadowOf(Host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val store = registered()
        store.firmwareMode = "video"
        val vm = enabled(store)
        Host.waitUntil { Host.dialog()?.let { d -> views(d.window!!.decorView).any { it is TextView && it.text == vm.getString(R.string.phoneprep_wifi_body) } } == true }
        assertEquals(vm.getString(R.string.phoneprep_wifi_card), text(vm, R.id.vmGuidanceText))
    }
}
