/*
 * Guides the user to video mode through a chain of gates: login, a stored dongle serial, backend
 * eligibility, and consent for the current CONSENT_VERSION. Once every gate passes, it shows the
 * stored firmware mode and lets the user switch it. Every onResume calls refresh, which hides all
 * cards and re-runs the gates, so returning from login, device or settings screens re-evaluates
 * the state. A mode switch passes through PowerGuide, WifiGuard and FirmwareUpdater.switchMode,
 * whose steps drive a modal dialog. Steps that succeed write the target into
 * AccountStore.firmwareMode and refresh again. The lazily built updater is shared by all switches
 * and closed in onStop and onDestroy.
 */
package com.torvitro.auto.account

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.torvitro.auto.BuildConfig
import com.torvitro.auto.R
import com.torvitro.auto.device.DeviceControlActivity
import com.torvitro.auto.device.FirmwareUpdater
import com.torvitro.auto.device.PowerGuide
import com.torvitro.auto.device.VideoModePrep
import com.torvitro.auto.device.WifiGuard
import com.torvitro.auto.guide.PhonePrepHelp

import kotlinx.coroutines.launch

/**
 * Einstieg in den Video-Modus.
 *
 * Ablauf:
 *  1. Login notwendig → sonst Hinweis + Button zum Login.
 *  2. Dongle hinterlegt → sonst Hinweis + Button zur Geräte-Übersicht.
 *  3. Dongle laut Backend berechtigt → sonst Hinweis "Gerät nicht unterstützt".
 *  4. Einwillig-Checkbox → Häkchen + Button → Backend speichert die Einwilligung.
 *  5. Erfolg → Status-Card mit aktuellem Firmware-Modus und Umschalt-Buttons.
 */
class VideoModeActivity : AppCompatActivity() {

    private val store by lazy { AccountStore(applicationContext) }
    private val backend by lazy { BackendClient(store) }
    /**
     * Passed unchanged to every FirmwareUpdater.switchMode call.
     */
    private val ssidPrefix = "Torvitro-"

    /**
     * One instance serves every mode switch of this activity; close() is called on it from both
     * onStop and onDestroy, so it may be closed twice.
     */
    private val updater by lazy { FirmwareUpdater(applicationContext) }

    private lateinit var statusView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var consentCard: MaterialCardView
    private lateinit var enabledCard: MaterialCardView
    private lateinit var guidanceCard: MaterialCardView
    private lateinit var guidanceText: TextView
    private lateinit var guidanceButton: MaterialButton
    private lateinit var agreeCheck: MaterialCheckBox
    private lateinit var agreeButton: MaterialButton
    private lateinit var currentModeView: TextView
    private lateinit var applyVideoButton: MaterialButton
    private lateinit var switchGeneralButton: MaterialButton
    private lateinit var reviewButton: MaterialButton

    /**
     * Keeps the PhonePrepHelp dialog to one showing per activity instance; it is not saved in the
     * bundle, so a recreated activity shows it again.
     */
    private var wifiPromptShown = false
    /**
     * Limits the BLUETOOTH_CONNECT request to one per activity instance, so a denial does not
     * re-prompt on every resume; like wifiPromptShown it resets on recreation.
     */
    private var btAsked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_mode)

        statusView = findViewById(R.id.vmStatus)
        consentCard = findViewById(R.id.vmConsentCard)
        enabledCard = findViewById(R.id.vmEnabledCard)
        guidanceCard = findViewById(R.id.vmGuidanceCard)
        guidanceText = findViewById(R.id.vmGuidanceText)
        guidanceButton = findViewById(R.id.vmGuidanceButton)
        agreeCheck = findViewById(R.id.vmAgreeCheck)
        agreeButton = findViewById(R.id.vmAgreeButton)
        reviewButton = findViewById(R.id.vmReviewButton)
        currentModeView = findViewById(R.id.vmCurrentMode)
        applyVideoButton = findViewById(R.id.vmApplyVideoButton)
        switchGeneralButton = findViewById(R.id.vmSwitchGeneralButton)
        progress = findViewById(R.id.vmProgress)

        // The consent button is only usable while the box is ticked; showConsent sets both values
        // again each time the card is shown.
        agreeCheck.setOnCheckedChangeListener { _, isChecked ->
            agreeButton.isEnabled = isChecked
        }
        agreeButton.setOnClickListener { recordConsent() }
        reviewButton.setOnClickListener { showConsent() }
        applyVideoButton.setOnClickListener { startModeSwitch(MODE_VIDEO) }
        switchGeneralButton.setOnClickListener { startModeSwitch(MODE_GENERAL) }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made on other screens, such as a newly
        // stored dongle or a changed Wi-Fi setting.
        refresh()
    }

    // region refresh / state

    private fun hideAll() {
        consentCard.visibility = View.GONE
        enabledCard.visibility = View.GONE
        guidanceCard.visibility = View.GONE
    }

    private fun refresh() {
        // Each pass starts with no card visible, so only the branch taken below decides what is
        // shown.
        hideAll()
        if (!store.isLoggedIn()) {
            showGuidance(
                getString(R.string.vm_need_login),
                getString(R.string.vm_go_login)
            ) { loginLauncher.launch(Intent(this, LoginActivity::class.java)) }
            return
        }
        // A null or blank serial sends the user to the device screen before any backend call is
        // made.
        val serial = store.dongleSerial
        if (serial.isNullOrBlank()) {
            showGuidance(
                getString(R.string.vm_need_dongle),
                getString(R.string.vm_go_device)
            ) { startActivity(Intent(this, DeviceControlActivity::class.java)) }
            return
        }
        // Verify against backend for authoritative eligibility.
        setBusy(true)
        // The progress bar stays visible until the backend answers; the UI branch below runs only
        // after verifyDongle returns.
        lifecycleScope.launch {
            val verifyResult = backend.verifyDongle(serial, BuildConfig.VERSION_NAME)
            // A failed request counts the same as a negative answer: a network error gives
            // Result.failure, getOrDefault turns that into false, and the user sees the
            // not-eligible card.
            val eligible = verifyResult.getOrDefault(false)
            runOnUiThread {
                setBusy(false)
                if (!eligible) {
                    showGuidance(
                        getString(R.string.vm_not_eligible),
                        getString(R.string.vm_go_device)
                    ) {
                        startActivity(Intent(this@VideoModeActivity, DeviceControlActivity::class.java))
                    }
                    return@runOnUiThread
                }
                // Exact string match: a stored "0.9" or null gives the consent card, and only
                // "1.0" skips it.
                if (store.videoModeConsentVersion == CONSENT_VERSION) {
                    showEnabled()
                } else {
                    showConsent()
                }
            }
        }
    }

    private fun showGuidance(text: String, buttonLabel: String, action: () -> Unit) {
        // showEnabled can add this card beneath the enabled card, so the status text is reset only
        // when the enabled card is hidden, keeping the "on" status in that case.
        if (enabledCard.visibility != View.VISIBLE) {
            statusView.text = getString(R.string.vm_subtitle)
        }
        guidanceText.text = text
        guidanceButton.text = buttonLabel
        // The listener is replaced on each call, so the button runs only the most recent action.
        guidanceButton.setOnClickListener { action() }
        guidanceCard.visibility = View.VISIBLE
    }

    private fun showConsent() {
        hideAll()
        statusView.text = getString(R.string.vm_subtitle)
        // When the user comes here from the review button, the consent is already current, so the
        // box starts ticked and the button enabled.
        agreeCheck.isChecked = store.videoModeConsentVersion == CONSENT_VERSION
        agreeButton.isEnabled = agreeCheck.isChecked
        consentCard.visibility = View.VISIBLE
    }

    private fun showEnabled() {
        hideAll()
        statusView.text = getString(R.string.vm_status_on)
        // firmwareMode is written in this class only by onSwitchStep; any value other than the two
        // mode constants, including null, is labelled unknown.
        val mode = store.firmwareMode
        val modeLabel = when (mode) {
            MODE_VIDEO -> getString(R.string.vm_mode_video)
            MODE_GENERAL -> getString(R.string.vm_mode_general)
            else -> getString(R.string.vm_mode_unknown)
        }
        currentModeView.text = getString(R.string.vm_current_mode, modeLabel)
        enabledCard.visibility = View.VISIBLE

        // In video mode the phone is prepared after the Bluetooth permission step; in any other
        // mode only the Wi-Fi hint may appear, without running prepare.
        if (store.firmwareMode == MODE_VIDEO) {
            ensureBtThenPrep()
        } else if (VideoModePrep.needsWifiSwitchOff(this)) {
            val wifiLabel = getString(R.string.phoneprep_wifi_open)
            showGuidance(getString(R.string.phoneprep_wifi_card), wifiLabel) {
                VideoModePrep.openWifiSwitchSetting(this)
            }
        }
    }

    // endregion

    // region phone-side projection prep

    /** Fragt ab Android 12 einmal je Bildschirm BLUETOOTH_CONNECT an und startet danach, unabhängig
     *  vom Ergebnis, die Vorbereitung des Handys. */
    private fun ensureBtThenPrep() {
        // Version code S is Android 12. Below it, when permission is already granted, or after one
        // request in this instance, prep runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !btAsked &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            btAsked = true
            // Prep is not started here; btPermLauncher's callback starts it whether the permission
            // was granted or denied.
            btPermLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            runPhoneSidePrep()
        }
    }

    /** Bereitet das Handy vor (alte CarAA-Kopplungen entfernen, WLAN-Einstellung)
     *  und zeigt das Ergebnis an. Meldet außerdem, wenn weder die WLAN-Einstellung
     *  gesetzt wurde noch Shizuku bereit ist. */
    private fun runPhoneSidePrep() {
        lifecycleScope.launch {
            val r = VideoModePrep.prepare(applicationContext)
            runOnUiThread {
                // prepare suspends, and the activity may have been finished or destroyed by the
                // time it returns, so its views are left alone then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r.removedCarAa.isNotEmpty()) {
                    toast(getString(R.string.vm_prep_unpaired, r.removedCarAa.joinToString(", ")))
                }
                // The check runs again after prepare because prepare may already have changed the
                // setting; the manual hint appears only if it is still needed.
                if (VideoModePrep.needsWifiSwitchOff(this@VideoModeActivity)) {
                    // Hinweis zum manuellen Abschalten anzeigen.
                    showGuidance(getString(R.string.phoneprep_wifi_card),
                        getString(R.string.phoneprep_wifi_open)) {
                        VideoModePrep.openWifiSwitchSetting(this@VideoModeActivity)
                    }
                    if (!wifiPromptShown) {
                        wifiPromptShown = true
                        PhonePrepHelp.showWifiSwitchOff(this@VideoModeActivity)
                    }
                } else if (!(r.avoidBadWifiSet || r.shizukuReady)) {
                    toast(getString(R.string.vm_prep_need_shizuku))
                }
            }
        }
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Registered as a property initializer, which runs during construction; the Activity Result
     * API requires registration before the activity is started.
     */
    private val btPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { runPhoneSidePrep() }

    // endregion

    // region mode switching

    private fun startModeSwitch(target: String) {
        // Erst den Energiespar-Hinweis, dann WLAN sicherstellen und umschalten.
        PowerGuide.ensureShown(this) {
            // ensureWifiOn is called from a coroutine in lifecycleScope, and runModeSwitch runs
            // only through its callback.
            lifecycleScope.launch {
                WifiGuard.ensureWifiOn(this@VideoModeActivity) { runModeSwitch(target) }
            }
        }
    }

    private fun runModeSwitch(target: String) {
        // The maximum of 100 matches the percent values that Progress steps set directly.
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = getColorStateList(R.color.brand)
        }
        val label = TextView(this).apply {
            setTextColor(getColor(R.color.slate200))
            textSize = 14f
            text = getString(R.string.vm_switch_prep)
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp is converted to pixels; for example, a density of 2.75 gives (20 *
            // 2.75).toInt() = 55 px.
            val p = (20 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
            addView(label)
            addView(bar)
        }
        // Because the dialog cannot be cancelled, it closes only when onSwitchStep dismisses it on
        // a terminal step.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.vm_switching_title)
            .setView(body)
            .setCancelable(false)
            .show()

        lifecycleScope.launch {
            // Step callbacks are posted to the UI thread, since onSwitchStep touches views and the
            // dialog.
            updater.switchMode(target, ssidPrefix) { step ->
                runOnUiThread { onSwitchStep(target, step, dialog, bar, label) }
            }
        }
    }

    private fun onSwitchStep(
        target: String,
        step: FirmwareUpdater.Step,
        dialog: AlertDialog,
        bar: ProgressBar,
        label: TextView,
    ) {
        when (step) {
            is FirmwareUpdater.Step.Progress -> {
                bar.progress = step.percent
                label.text = when (step.phase) {
                    FirmwareUpdater.Phase.CONNECT -> getString(R.string.phase_connect)
                    FirmwareUpdater.Phase.DOWNLOAD -> getString(R.string.phase_download)
                    FirmwareUpdater.Phase.UPLOAD -> getString(R.string.phase_upload)
                    FirmwareUpdater.Phase.INSTALL -> getString(R.string.phase_install, step.arg)
                }
            }
            is FirmwareUpdater.Step.Done -> {
                // Done, NeedsRecheck and UpToDate all store the target as the current mode and
                // refresh. NotReachable, NoBuild and Failed keep the stored mode and do not
                // refresh.
                store.firmwareMode = target
                dialog.dismiss()
                toast(getString(R.string.vm_switch_done, modeLabel(target)))
                refresh()
            }
            is FirmwareUpdater.Step.NeedsRecheck -> {
                store.firmwareMode = target
                dialog.dismiss()
                toast(getString(R.string.vm_switch_reboot))
                refresh()
            }
            is FirmwareUpdater.Step.UpToDate -> {
                store.firmwareMode = target   // war schon so → Anzeige korrigieren
                dialog.dismiss()
                toast(getString(R.string.vm_switch_uptodate))
                refresh()
            }
            FirmwareUpdater.Step.NotReachable -> {
                dialog.dismiss()
                toast(getString(R.string.vm_switch_notreachable))
            }
            FirmwareUpdater.Step.NoBuild -> {
                dialog.dismiss()
                // With no build available, the wording differs between a switch back to general
                // and a switch to video.
                val general = target == MODE_GENERAL
                AlertDialog.Builder(this)
                    .setTitle(if (general) R.string.vm_switch_nogeneral_title
                              else R.string.vm_switch_nobuild_title)
                    .setMessage(if (general) R.string.vm_switch_nogeneral_body
                                else R.string.vm_switch_nobuild_body)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            is FirmwareUpdater.Step.Failed -> {
                dialog.dismiss()
                toast(getString(R.string.vm_switch_failed, step.reason))
            }
        }
    }

    /**
     * Any mode other than MODE_VIDEO is labelled general here, unlike showEnabled, which shows
     * unknown for unrecognized values.
     */
    private fun modeLabel(mode: String): String = getString(
        if (mode == MODE_VIDEO) R.string.vm_mode_video else R.string.vm_mode_general
    )

    // endregion

    // region consent

    private fun recordConsent() {
        // This guard repeats the button's enabled state, so the backend is never called for an
        // unticked box.
        if (!agreeCheck.isChecked) return
        setBusy(true)
        // The button stays disabled while the request runs, which blocks a second submission; only
        // the failure path enables it again.
        agreeButton.isEnabled = false
        lifecycleScope.launch {
            // A dongleId of 0 or below is sent as null.
            val dongleId = store.dongleId.takeIf { it > 0 }
            val result = backend.recordVideoModeConsent(
                CONSENT_VERSION,
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                dongleId,
            )
            runOnUiThread {
                setBusy(false)
                result.onSuccess {
                    // Consent is stored locally only after the backend confirms it, so the next
                    // refresh goes straight to the enabled card.
                    store.videoModeConsentVersion = CONSENT_VERSION
                    showEnabled()
                }
                result.onFailure { error ->
                    agreeButton.isEnabled = true
                    // Only an ApiException supplies a detail message; any other failure fills the
                    // status text with an empty string.
                    val msg = (error as? BackendClient.ApiException)?.detail ?: ""
                    statusView.text = getString(R.string.vm_consent_failed, msg)
                }
            }
        }
    }

    // endregion

    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    override fun onStop() {
        super.onStop()
        // Closing on stop as well as on destroy releases the updater whenever the screen leaves
        // the foreground.
        updater.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        updater.close()
    }

    /**
     * The result code is ignored. On return, onResume also calls refresh, so the gates may be
     * evaluated twice.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refresh() }

    companion object {
        /**
         * This value is compared with the stored consent version; changing it makes every user see
         * the consent card again.
         */
        const val CONSENT_VERSION = "1.0"
        // Firmware-Modi des Dongles.
        const val MODE_GENERAL = "general"
        const val MODE_VIDEO = "video"
    }
}
