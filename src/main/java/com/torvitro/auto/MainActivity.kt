/*
 * Runs the home screen: buttons that open other screens, a grid of service apps drawn bright when
 * installed and dimmed when not, and a firmware check and update flow. That flow is a small state
 * machine kept in phase and pending. onFwButton checks the login gate, then the power guide and
 * Wi‑Fi, then startCheck. applyCheck hands success results to registerAndConsent and askConsent,
 * then to proceedAfterCheck, which may call startUpdate. onUpdateStep then receives progress until
 * a terminal step sets the state back to IDLE. onStop and onDestroy close the updater's
 * connection, and updateNowIntent lets other screens enter the flow directly.
 */
package com.torvitro.auto

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.torvitro.auto.account.LoginActivity
import com.torvitro.auto.account.VideoModeActivity
import com.torvitro.auto.device.DeviceControlActivity
import com.torvitro.auto.device.DiagnosticActivity
import com.torvitro.auto.device.FirmwareUpdater
import com.torvitro.auto.device.TorvitroClient
import com.torvitro.auto.device.PowerGuide
import com.torvitro.auto.device.WifiGuard
import com.torvitro.auto.guide.FirmwareGate
import com.torvitro.auto.guide.GuideActivity
import com.torvitro.auto.guide.GuidePrefs
import com.torvitro.auto.guide.PhonePrepHelp
import com.torvitro.auto.remote.RemoteActivity
import com.torvitro.auto.store.StoreActivity

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Key read by handleUpdateNow and removed once consumed. updateNowIntent adds
         * REORDER_TO_FRONT so a running instance is brought forward and gets the extra through
         * onNewIntent.
         */
        private const val EXTRA_UPDATE_NOW = "update_now"

        /**
         * 메인 화면을 앞으로 가져오면서 곧바로 펌웨어 업데이트 플로우로 진입시키는 인텐트.
         */
        fun updateNowIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_UPDATE_NOW, true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }

    /** 하단 격자 = 앱 목록. 아이콘 탭 → 설치돼 있으면 실행, 없으면 스토어. */
    private data class Svc(val slug: String, val labelRes: Int, val pkg: String, val icon: Int)

    /**
     * Defines the grid order: twelve entries, each pairing a label and icon with the package whose
     * launch intent decides whether it counts as installed.
     */
    private val services = listOf(
        Svc("tube", R.string.svc_tube, "com.torvitro.tube", R.drawable.ic_store_tube),
        Svc("netflix", R.string.svc_netflix, "com.torvitro.netflix", R.drawable.ic_store_netflix),
        Svc("tving", R.string.svc_tving, "com.torvitro.tving", R.drawable.ic_store_tving),
        Svc("coupang", R.string.svc_coupang, "com.torvitro.coupang", R.drawable.ic_store_coupang),
        Svc("wavve", R.string.svc_wavve, "com.torvitro.wavve", R.drawable.ic_store_wavve),
        Svc("disney", R.string.svc_disney, "com.torvitro.disney", R.drawable.ic_store_disney),
        Svc("watcha", R.string.svc_watcha, "com.torvitro.watcha", R.drawable.ic_store_watcha),
        Svc("chzzk", R.string.svc_chzzk, "com.torvitro.chzzk", R.drawable.ic_store_chzzk),
        Svc("soop", R.string.svc_soop, "com.torvitro.soop", R.drawable.ic_store_soop),
        Svc("twitch", R.string.svc_twitch, "com.torvitro.twitch", R.drawable.ic_store_twitch),
        Svc("kakaotv", R.string.svc_kakaotv, "com.torvitro.kakaotv", R.drawable.ic_store_kakaotv),
        Svc("navernow", R.string.svc_navernow, "com.torvitro.navernow", R.drawable.ic_store_navernow),
    )
    /**
     * Assigned in onCreate before onResume first calls populateAppGrid, so the grid is always
     * bound when rebuilt.
     */
    private lateinit var appGrid: android.widget.GridLayout

    /**
     * IDLE and UPTODATE lead to a new check on tap, AVAILABLE leads straight to install, and
     * CHECKING and UPDATING make taps do nothing.
     */
    private enum class Phase { IDLE, CHECKING, AVAILABLE, UPTODATE, UPDATING }

    /**
     * Passed to both updater.check and updater.run so the check and the install look for the same
     * network name prefix.
     */
    private val ssidPrefix = "Torvitro-"   // 단말 SSID 접두사

    private lateinit var fwButton: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var log: TextView
    /**
     * Created on first use with the application context, which may be the close() call from onStop
     * or onDestroy.
     */
    private val updater by lazy { FirmwareUpdater(applicationContext) }
    private var phase = Phase.IDLE
    /**
     * Holds the last Available result until startUpdate turns it into server info;
     * stopFirmwareFlow and a finished update reset it to null.
     */
    private var pending: FirmwareUpdater.Check.Available? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fwButton = findViewById(R.id.fwButton)
        progress = findViewById(R.id.progress)
        progressText = findViewById(R.id.progressText)
        log = findViewById(R.id.log)
        log.visibility = View.GONE   // 디버그 상태 메시지 — 일반 사용자 UI에선 숨김

        // 기기 사용 가이드 (상단) — 수동으로 언제든 열기 가능.
        findViewById<MaterialButton>(R.id.guideButton).setOnClickListener {
            startActivity(Intent(this, GuideActivity::class.java))
        }
        // 첫 실행 1회 자동 안내 — 본 화면보다 가이드를 먼저 띄움
        if (!GuidePrefs.autoShown(this)) {
            // Marked before the guide starts, so closing the guide early still counts as shown.
            GuidePrefs.markAutoShown(this)
            startActivity(Intent(this, GuideActivity::class.java))
        } else {
            requestScanPermission()   // 인접기기 권한 게이트 — 가이드가 선행된 뒤에
        }

        fwButton.setOnClickListener { onFwButton() }
        findViewById<MaterialButton>(R.id.videoModeButton).setOnClickListener {
            startActivity(Intent(this, VideoModeActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.deviceSettingsButton).setOnClickListener {
            startActivity(Intent(this, DeviceControlActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.remoteButton).setOnClickListener {
            startActivity(Intent(this, RemoteActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.storeButton).setOnClickListener {
            startActivity(Intent(this, StoreActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.diagnosticButton).setOnClickListener {
            startActivity(Intent(this, DiagnosticActivity::class.java))
        }

        appGrid = findViewById(R.id.appGrid)
        // Called last because onFwButton reads fwButton and the other views bound above.
        handleUpdateNow(intent)   // 새로 열린 경우
    }

    // 이미 떠 있는 화면에 업데이트 인텐트가 다시 들어오는 경우.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one instead of the launch
        // intent.
        setIntent(intent)
        handleUpdateNow(intent)
    }

    /** 업데이트 인텐트로 진입한 경우 펌웨어 업데이트 플로우를 개시한다. */
    private fun handleUpdateNow(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_UPDATE_NOW, false) == true) {
            // Clearing the flag means a recreated activity, which gets the same intent back, won't
            // start the flow again.
            intent.removeExtra(EXTRA_UPDATE_NOW)   // 회전/복귀 시 중복 트리거 방지
            onFwButton()
        }
    }

    /* ── 하단 격자: 설치됨 선명 / 미설치 흐림 ─────────────── */
    // '설치됨' 판정은 PackageManager 로 로컬에서 푼다.
    override fun onResume() {
        super.onResume()
        populateAppGrid()
    }

    private fun populateAppGrid() {
        // Rebuilt on every resume, because apps may be installed or removed while the user is
        // away.
        appGrid.removeAllViews()
        val cols = appGrid.columnCount
        for (s in services) {
            val installed = packageManager.getLaunchIntentForPackage(s.pkg) != null
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(6), 0, dp(6))
                isClickable = true
                isFocusable = true
                // Weight 1 on the column spec with width 0 makes every cell share the row width
                // equally.
                layoutParams = android.widget.GridLayout.LayoutParams(
                    android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f),
                    android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
                ).apply { width = 0 }
                setOnClickListener {
                    // Looked up again at tap time rather than reusing installed, so an app removed
                    // since the last resume sends the user to the store.
                    val launch = packageManager.getLaunchIntentForPackage(s.pkg)
                    if (launch != null) {
                        // 실행 전 펌웨어 게이트를 거친다
                        FirmwareGate.ensure(this@MainActivity) { startActivity(launch) }
                    }
                    else startActivity(Intent(this@MainActivity, StoreActivity::class.java))
                }
            }
            cell.addView(ImageView(this).apply {
                setImageResource(s.icon)
                background = GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat()
                    setColor(getColor(R.color.ink900))
                }
                // 아이콘을 둥근 타일 모양으로 클립
                clipToOutline = true
                // Installed apps draw at full opacity; missing ones at 0.35 so they read as
                // unavailable.
                alpha = if (installed) 1f else 0.35f
                layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
            })
            cell.addView(TextView(this).apply {
                text = getString(s.labelRes)
                setTextColor(getColor(if (installed) R.color.slate200 else R.color.slate400))
                textSize = 11f
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(0, dp(6), 0, 0)
            })
            appGrid.addView(cell)
        }
        // 열 수를 채우도록 빈 칸으로 패딩(마지막 행 정렬)
        val rem = services.size % cols
        if (rem != 0) repeat(cols - rem) {
            appGrid.addView(View(this).apply {
                layoutParams = android.widget.GridLayout.LayoutParams(
                    android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f),
                    android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
                ).apply { width = 0 }
            })
        }
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(56) gives 154.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the result
     * API requires. RESULT_OK re-enters onFwButton, which now passes the login check and continues
     * the flow.
     */
    private val loginThenUpdate = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (it.resultCode == android.app.Activity.RESULT_OK) onFwButton() }

    private fun onFwButton() {
        // 0) 계정 게이트: 로그인은 펌웨어 업데이트 진입점.
        //    미로그인이면 로그인 화면을 열고, 성공 복귀 시 업데이트 플로우를 자동 재개한다.
        if (!com.torvitro.auto.account.AccountStore(this).isLoggedIn()) {
            // Cancel simply closes the dialog and leaves phase unchanged.
            AlertDialog.Builder(this)
                .setTitle(R.string.fw_need_account_title)
                .setMessage(R.string.fw_need_account_body)
                .setPositiveButton(R.string.fw_need_account_go) { _, _ ->
                    loginThenUpdate.launch(Intent(this, LoginActivity::class.java))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return
        }
        // After the login check the tap depends on phase. AVAILABLE goes to the Wi‑Fi check and
        // then installs. CHECKING and UPDATING ignore the tap. Any other phase shows the power
        // guide, then the Wi‑Fi check, then a new version check.
        when (phase) {
            Phase.AVAILABLE ->
                lifecycleScope.launch {
                    WifiGuard.ensureWifiOn(this@MainActivity) { startUpdate() }   // 설치 시작 전 와이파이
                }
            Phase.CHECKING, Phase.UPDATING -> {}   // 진행 중 무시
            else ->
                // 전원 안내 후 와이파이를 확인하고 체크
                PowerGuide.ensureShown(this) {
                    lifecycleScope.launch { WifiGuard.ensureWifiOn(this@MainActivity) { startCheck() } }
                }
        }
    }

    private fun startCheck() {
        // Set before the coroutine starts, so a second tap during the check hits the ignore
        // branch.
        phase = Phase.CHECKING
        fwButton.isEnabled = false
        fwButton.text = getString(R.string.fw_checking)
        append(getString(R.string.fw_check_start))
        lifecycleScope.launch {
            val r = updater.check(ssidPrefix)
            // applyCheck changes views, so it is posted to the UI thread.
            runOnUiThread { applyCheck(r) }
        }
    }

    private fun applyCheck(r: FirmwareUpdater.Check) {
        // Both success results pass through dongle registration and required consent before
        // proceedAfterCheck sets the new phase. The two failure results return straight to IDLE.
        fwButton.isEnabled = true
        when (r) {
            is FirmwareUpdater.Check.Available ->
                registerAndConsent { proceedAfterCheck(r) }   // 등록 + 필수 동의 후 진행
            is FirmwareUpdater.Check.UpToDate ->
                registerAndConsent { proceedAfterCheck(r) }
            FirmwareUpdater.Check.NotReachable -> {
                phase = Phase.IDLE
                fwButton.text = getString(R.string.fw_notreachable_btn)
                append(getString(R.string.fw_notreachable_log))
            }
            is FirmwareUpdater.Check.Error -> {
                phase = Phase.IDLE
                fwButton.text = getString(R.string.fw_error_btn)
                append(getString(R.string.fw_error_log, r.reason))
            }
        }
    }

    /**
     * 펌웨어 확인 성공 후(Available/UpToDate) 1) 동글 백엔드 등록 2) 필수 동의 를 거친다.
     */
    private fun registerAndConsent(onReady: () -> Unit) {
        val client = updater.linkedClient()
        // With no linked client, registration and the consent prompt are both skipped and onReady
        // runs at once.
        if (client == null) { onReady(); return }   // 연결된 동글 없음 — 등록 대상 없음
        fwButton.isEnabled = false
        fwButton.text = getString(R.string.fw_registering)
        lifecycleScope.launch {
            val registrar = com.torvitro.auto.account.DongleRegistrar(applicationContext)
            val result = registrar.run(client, true)
            runOnUiThread {
                fwButton.isEnabled = true
                when (result) {
                    is com.torvitro.auto.account.DongleRegistrar.Result.Registered -> askConsent(onReady)
                    // The flow stops first, so on RESULT_OK onFwButton starts a new check.
                    com.torvitro.auto.account.DongleRegistrar.Result.NotLoggedIn -> {
                        stopFirmwareFlow()
                        loginThenUpdate.launch(Intent(this@MainActivity, LoginActivity::class.java))
                    }
                    else -> {
                        // 등록 실패 → 펌웨어 플로우 중단
                        stopFirmwareFlow()
                        // Uses the Error's detail if there is one; otherwise the result's class
                        // name goes into the toast.
                        val why = (result as? com.torvitro.auto.account.DongleRegistrar.Result.Error)?.detail
                            ?: result.javaClass.simpleName
                        Toast.makeText(this@MainActivity, getString(R.string.fw_reg_failed, why), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /** 필수 동의 prompt. 이미 동의 v1.0 면 묻지 않고 onReady. 취소 시 플로우 중단. */
    private fun askConsent(onReady: () -> Unit) {
        val store = com.torvitro.auto.account.AccountStore(this)
        // Only an exact match with the current consent version skips the prompt; any older or
        // empty stored value asks again.
        if (store.videoModeConsentVersion == VideoModeActivity.CONSENT_VERSION) {
            onReady(); return
        }
        val pad = dp(20)
        val agree = android.widget.CheckBox(this).apply {
            setText(R.string.vm_agree_check)
            setTextColor(getColor(R.color.white))
            buttonTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.brand))
        }
        val body = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(pad, dp(8), pad, dp(8))
            addView(android.widget.TextView(this@MainActivity).apply {
                setText(R.string.vm_disclaimer); setTextColor(getColor(R.color.slate200)); textSize = 14f
            })
            addView(agree)
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.fw_consent_title)
            .setView(android.widget.ScrollView(this).apply { addView(body) })
            .setPositiveButton(R.string.fw_consent_agree, null)   // 체크 전 비활성
            .setNegativeButton(android.R.string.cancel) { _, _ -> stopFirmwareFlow() }
            .setCancelable(false)
            .create()
        // Buttons exist only once the dialog is shown, so the agree box and the positive button
        // are wired here.
        dlg.setOnShowListener {
            val ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            ok.isEnabled = false
            agree.setOnCheckedChangeListener { _, checked -> ok.isEnabled = checked }
            ok.setOnClickListener {
                // Disabled while the request runs so it can't be sent twice; the failure path
                // turns it back on.
                ok.isEnabled = false
                lifecycleScope.launch {
                    val client = com.torvitro.auto.account.BackendClient(store)
                    // Sends the dongle id only when it is positive; zero or less goes as null.
                    val did = store.dongleId.takeIf { it > 0 }
                    val r = client.recordVideoModeConsent(
                        VideoModeActivity.CONSENT_VERSION, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, did
                    )
                    runOnUiThread {
                        // The version is saved before onReady, so later runs of askConsent skip
                        // the prompt.
                        r.onSuccess { store.videoModeConsentVersion = VideoModeActivity.CONSENT_VERSION; dlg.dismiss(); onReady() }
                        r.onFailure {
                            ok.isEnabled = true
                            // Failures that are not ApiException show an empty reason in the
                            // message.
                            val why = (it as? com.torvitro.auto.account.BackendClient.ApiException)?.detail ?: ""
                            Toast.makeText(this@MainActivity, getString(R.string.vm_consent_failed, why), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dlg.show()
    }

    /** 등록/동의 취소·실패 시 진행 중이던 펌웨어 플로우를 정리. */
    private fun stopFirmwareFlow() {
        // Returns the button and state to a fresh IDLE and closes the updater connection, so the
        // next tap starts from a new check.
        phase = Phase.IDLE
        pending = null
        fwButton.isEnabled = true
        fwButton.text = getString(R.string.fw_check)
        updater.close()
    }

    private fun proceedAfterCheck(r: FirmwareUpdater.Check) {
        when (r) {
            is FirmwareUpdater.Check.Available -> {
                phase = Phase.AVAILABLE
                pending = r
                fwButton.text = getString(R.string.fw_available_btn, r.current, r.newVersion)
                // 릴리즈 노트가 있으면 함께 기록
                val notesLine = if (!r.notes.isNullOrBlank())
                    getString(R.string.fw_available_log_notes, r.newVersion, r.notes)
                else getString(R.string.fw_available_log, r.newVersion)
                append(notesLine)
                // 와이파이 확인 후 곧바로 업데이트 시작
                lifecycleScope.launch { WifiGuard.ensureWifiOn(this@MainActivity) { startUpdate() } }
            }
            is FirmwareUpdater.Check.UpToDate -> {
                // A device already on the latest version is recorded as video mode, as after a
                // successful install.
                markVideoFirmware()
                phase = Phase.UPTODATE
                fwButton.text = getString(R.string.fw_uptodate_btn, r.version)
                append(getString(R.string.fw_uptodate_log, r.version))
            }
            else -> {}
        }
    }

    private fun startUpdate() {
        phase = Phase.UPDATING
        fwButton.isEnabled = false
        fwButton.text = getString(R.string.fw_updating_btn)
        append(getString(R.string.fw_update_start))
        progress.visibility = View.VISIBLE
        progressText.visibility = View.VISIBLE
        progress.progress = 0
        // Null when no Available result is pending; run then receives no server info.
        val serverInfo = pending?.let {
            TorvitroClient.UpdateInfo(it.newVersion, it.url, it.notes)
        }
        lifecycleScope.launch {
            // Steps may arrive off the main thread, so each one is posted to the UI thread before
            // it touches views.
            updater.run(ssidPrefix, info = serverInfo) { step ->
                runOnUiThread { onUpdateStep(step) }
            }
        }
    }

    /**
     * arg is used only in the INSTALL label.
     */
    private fun phaseLabel(p: FirmwareUpdater.Phase, arg: Int): String = when (p) {
        FirmwareUpdater.Phase.CONNECT -> getString(R.string.phase_connect)
        FirmwareUpdater.Phase.DOWNLOAD -> getString(R.string.phase_download)
        FirmwareUpdater.Phase.UPLOAD -> getString(R.string.phase_upload)
        FirmwareUpdater.Phase.INSTALL -> getString(R.string.phase_install, arg)
    }

    private fun onUpdateStep(step: FirmwareUpdater.Step) {
        when (step) {
            is FirmwareUpdater.Step.Progress -> {
                progress.progress = step.percent
                progressText.text = getString(R.string.progress_fmt, step.percent, phaseLabel(step.phase, step.arg))
            }
            is FirmwareUpdater.Step.Done ->
                append(getString(R.string.fw_done_log, step.version))
            is FirmwareUpdater.Step.Failed ->
                append(getString(R.string.fw_failed_log, step.reason))
            is FirmwareUpdater.Step.NeedsRecheck ->   // 설치 확인은 못했으나 실패 아님
                append(getString(R.string.fw_needs_recheck_log, step.version))
            FirmwareUpdater.Step.NotReachable ->
                append(getString(R.string.fw_notreachable_log))
            is FirmwareUpdater.Step.UpToDate ->
                append(getString(R.string.fw_uptodate_log, step.version))
            FirmwareUpdater.Step.NoBuild -> {}
        }
        // Only Done, Failed, NeedsRecheck and NotReachable end the flow here; other steps only add
        // to the log.
        val ended = step is FirmwareUpdater.Step.Done ||
            step is FirmwareUpdater.Step.Failed || step is FirmwareUpdater.Step.NeedsRecheck ||
            step == FirmwareUpdater.Step.NotReachable
        if (ended) {
            fwButton.isEnabled = true
            // NeedsRecheck counts as success, so it also shows the done label, records video mode
            // and may prompt for the Wi‑Fi switch.
            val success = step is FirmwareUpdater.Step.Done ||
                step is FirmwareUpdater.Step.NeedsRecheck   // 확인은 못했어도 성공으로 취급
            fwButton.text = getString(if (success) R.string.fw_done_btn else R.string.fw_check)
            phase = Phase.IDLE
            pending = null
            // Only a confirmed Done forces the bar to 100; NeedsRecheck leaves it where the last
            // progress step put it.
            if (step is FirmwareUpdater.Step.Done) progress.progress = 100
            if (success) markVideoFirmware()
            // 완료/오류를 팝업으로 표시
            val popup = when (step) {
                is FirmwareUpdater.Step.Failed -> getString(R.string.fw_failed_log, step.reason)
                // Done and NeedsRecheck fall to the else branch, since only terminal steps reach
                // this point.
                FirmwareUpdater.Step.NotReachable -> getString(R.string.fw_notreachable_log)
                else -> getString(R.string.fw_done_toast)
            }
            Toast.makeText(this, popup, Toast.LENGTH_LONG).show()
            // 필요하면 와이파이 스위치 OFF 안내
            if (success && com.torvitro.auto.device.VideoModePrep.needsWifiSwitchOff(this)) {
                PhonePrepHelp.showWifiSwitchOff(this)
            }
        }
    }

    // 펌웨어 모드를 영상모드로 기록.
    private fun markVideoFirmware() {
        // Same store value is written for both an up-to-date check and a successful install.
        com.torvitro.auto.account.AccountStore(this).firmwareMode = VideoModeActivity.MODE_VIDEO
    }

    // 업데이트 중이 아니고 연결 시도 중도 아니면 연결을 정리한다.
    override fun onStop() {
        super.onStop()
        // The connection stays open during an install or a connect attempt, so leaving the screen,
        // for example to change Wi‑Fi, does not cut it off.
        if (phase != Phase.UPDATING && !updater.connecting) updater.close()
    }

    // 액티비티 소멸 시 연결 정리.
    override fun onDestroy() {
        super.onDestroy()
        // Closes without checking phase, since nothing can follow destruction.
        updater.close()
    }

    /**
     * Each message starts with a newline, so the hidden log begins with an empty line.
     */
    private fun append(msg: String) { log.append("\n$msg") }

    // 앱 진입 시 인접기기(API 33+) 또는 위치 권한 요청.
    private val scanPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { /* 결과 무시 */ }

    private fun requestScanPermission() {
        // Android 13 and later scan Wi‑Fi with the nearby devices permission; older versions need
        // fine location.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.NEARBY_WIFI_DEVICES
        else
            Manifest.permission.ACCESS_FINE_LOCATION
        // When the permission is already granted, no dialog appears.
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) return
        // The rationale can't be dismissed without tapping OK. The launcher's result is ignored,
        // so a refusal is not handled here.
        AlertDialog.Builder(this)
            .setTitle(R.string.nearby_rationale_title)
            .setMessage(R.string.nearby_rationale_body)
            .setCancelable(false)
            .setPositiveButton(R.string.nearby_rationale_ok) { d, _ ->
                d.dismiss()
                scanPermissionLauncher.launch(arrayOf(perm))
            }
            .show()
    }
}
