/*
 * Shows the app catalog as a list of cards, each with one button whose action (enable, update,
 * open or install) is chosen from what the package manager reports for the app and its dependency
 * apps. Clicks pass through offerReinstall, openApp or installApp, then startInstall and
 * doInstall, which hand the work to InstallQueue. Queue progress, package broadcasts and failure
 * broadcasts all feed back by redrawing cards from `cached` or by updating `buttons`. onResume
 * attaches the queue listener and onPause detaches it. onResume also redraws, reloads the catalog,
 * shows any pending failure and resumes a reinstall left waiting after an uninstall.
 */
package com.torvitro.auto.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.torvitro.auto.R
import com.torvitro.auto.guide.FirmwareGate
import com.torvitro.auto.guide.InstallHelp
import com.torvitro.auto.installer.InstallOutcome
import com.torvitro.auto.installer.InstallPermission
import com.torvitro.auto.installer.ShizukuInstaller

import kotlinx.coroutines.launch

import rikka.shizuku.Shizuku

class StoreActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so render must not run before that.
     */
    private lateinit var list: LinearLayout
    /**
     * Keeps loads from overlapping. It is reset in a finally block, so a load that throws does not
     * block later calls.
     */
    private var loading = false

    // 비활성 패키지 삭제 화면에서 복귀를 기다리며, 재설치를 이어갈 대상(앱 id).
    private var reinstallAfterRemoval: String? = null

    /**
     * The result is ignored here. startInstall checks ShizukuInstaller.isReady again when an
     * install actually begins.
     */
    private val shizukuPermListener = Shizuku.OnRequestPermissionResultListener { _, _ -> }

    // 패키지가 추가/교체/삭제되면 목록을 새로 그려 카드 상태(진행 중/설치/업데이트)를
    // 갱신한다 — 한 설치가 끝나면 의존 앱 버튼이 다음 단계로 바뀌도록.
    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Redraws only once a catalog exists, because all card states are computed from
            // `cached`.
            if (cached.isNotEmpty()) render(cached)
            // 비활성 패키지 삭제가 끝나면 대기 중이던 재설치를 잇는다.
            // REPLACING(교체 중 일시 REMOVED) 는 건너뛰고, 사용자가 전면에 있을 때만 잇는다.
            if (intent.action == Intent.ACTION_PACKAGE_REMOVED &&
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                // Fires only for a real uninstall that lands while the screen is visible.
                // Otherwise onResume picks up the waiting id.
                resumeReinstall()
            }
        }
    }

    // 설치 실패 브로드캐스트를 받으면, 사용자가 보고 있는(전면) 경우에만 남은 실패를
    // 다이얼로그로 안내한다. (비포그라운드면 onResume 의 showPendingFailure 가 마저 띄운다.)
    private val failureReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver stays registered until onDestroy, so it can fire in the background. The
            // resumed check leaves the outcome pending for onResume.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) showPendingFailure()
        }
    }

    /**
     * The last loaded catalog. Dependency, disabled-package and retry-target lookups search this
     * list, so they find nothing before the first load finishes.
     */
    private var cached: List<AppItem> = emptyList()
    // 카탈로그 앱별 설치 버튼 — 설치 큐(InstallQueue)의 진행 상황을 반영한다.
    private val buttons = HashMap<String, MaterialButton>()

    private val queueListener = object : InstallQueue.Listener {
        // 큐는 백그라운드에서 돌아가므로, 버튼 조작은 메인 스레드에서 하고
        // 해당 버튼이 아직 있을 때만 한다.
        override fun onProgress(appId: String, text: String?) = runOnUiThread {
            // The lookup is null-safe because render clears and rebuilds `buttons`. Progress for
            // an app without a card is dropped.
            buttons[appId]?.run { isEnabled = false; this.text = text }
        }
        override fun onFinished(appId: String, installed: Boolean) = runOnUiThread {
            // 목록을 다시 그려 버튼 상태를 맞춘다.
            if (cached.isNotEmpty()) render(cached)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        list = findViewById(R.id.storeList)

        // Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
        // activity's whole lifetime.
        ContextCompat.registerReceiver(
            this, packageReceiver,
            IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)   // 삭제 대기 중인 설치를 마저 진행
                // Package broadcasts carry a package: data URI, and a filter without this scheme
                // would match none of them.
                addDataScheme("package")
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // 설치 실패 알림을 받아 다이얼로그로 안내 (exported=false → 우리 브로드캐스트만).
        ContextCompat.registerReceiver(
            this, failureReceiver,
            IntentFilter("com.torvitro.auto.INSTALL_FAILED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Shizuku 가 돌고 있는데 권한이 없으면 요청한다.
        try {
            Shizuku.addRequestPermissionResultListener(shizukuPermListener)
            // Only asks when Shizuku is running without permission. Any exception from the Shizuku
            // calls is swallowed, leaving the normal installer path.
            if (ShizukuInstaller.isRunning() && !ShizukuInstaller.hasPermission()) {
                ShizukuInstaller.requestPermission()
            }
        } catch (_: Exception) { /* Shizuku 미동작 */ }
    }

    override fun onDestroy() {
        super.onDestroy()
        // These calls mirror the registrations in onCreate.
        unregisterReceiver(packageReceiver)
        unregisterReceiver(failureReceiver)
        try { Shizuku.removeRequestPermissionResultListener(shizukuPermListener) } catch (_: Exception) {}
    }

    // 이미 로드 중이면 중복 호출을 건너뛴다.
    private fun loadCatalog() {
        if (loading) return
        loading = true
        lifecycleScope.launch {
            // The finally block clears `loading` even if AppCatalog.load throws.
            val items = try {
                AppCatalog.load()
            } finally {
                loading = false
            }
            // The cache is replaced only here, and the screen is redrawn from the fresh items
            // right away.
            runOnUiThread {
                cached = items
                render(items)
                showPendingFailure()
            }
        }
    }

    // 캐시가 있으면 즉시 표시하고, 카탈로그를 다시 로드한다.
    override fun onResume() {
        super.onResume()
        // The listener is attached only while the activity is in the foreground. On return,
        // buildCard restores each in-progress label from InstallQueue.textFor.
        InstallQueue.listener = queueListener
        if (cached.isNotEmpty()) render(cached)
        loadCatalog()
        showPendingFailure()
        // Handles the case where the uninstall screen was left without a removal broadcast
        // arriving while this activity was resumed.
        resumeReinstall()
    }

    // 비활성 패키지 삭제 후 복귀 → 대기 중이던 설치를 바로 재개한다.
    private fun resumeReinstall() {
        // The pending id survives every early return and is cleared only right before the install
        // restarts. For example, if the package is still disabled, the next resume or removal
        // broadcast tries again.
        val id = reinstallAfterRemoval ?: return
        val app = cached.firstOrNull { it.id == id } ?: return
        // Still disabled means the user has not finished the uninstall yet, so the request keeps
        // waiting.
        if (disabledPackage(app) != null) return   // 아직 비활성 — 유지(대기)
        val btn = buttons[id] ?: return
        reinstallAfterRemoval = null
        installApp(app, btn)
    }

    // 남은 설치 실패를 전면일 때 다이얼로그로 띄운다. failureReceiver, onResume,
    // 카탈로그 로드 직후에서 호출되며, 남은 실패가 없으면 아무것도 하지 않는다.
    private fun showPendingFailure() {
        // Bails out before InstallOutcome.take, so a failure that arrives while hidden or before
        // the catalog loads stays pending rather than being consumed.
        if (isFinishing || isDestroyed || cached.isEmpty()) return
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // take consumes the outcome, so each failure is shown at most once.
        val out = InstallOutcome.take() ?: return
        // 실패한 패키지의 카탈로그 앱을 찾는다. 그게 의존 앱이거나 없으면
        // 마지막 설치 대상(lastTargetId)을 안내·재시도 대상으로 쓴다.
        val failed = cached.firstOrNull { it.packageName == out.packageName }
        // Suppose a dependency package fails. `failed` is then a dependency, so `target` falls
        // back to the app recorded as InstallQueue.lastTargetId, and the retry installs that app
        // together with its dependencies.
        val target = failed?.takeIf { !AppCatalog.isDependency(it.id) }   // 실패가 대표면 그걸
            ?: InstallQueue.lastTargetId?.let { id -> cached.firstOrNull { it.id == id } }
        // The display name falls back from the target, to the failed entry, to the raw package
        // name.
        val name = target?.let { nameFor(it) } ?: failed?.let { nameFor(it) } ?: out.packageName
        // 재시도 = 대상 카드의 버튼으로 installApp 을 다시 태운다.
        // 대상이나 버튼이 없으면 아무것도 하지 않는다.
        InstallHelp.showInstallFailed(this, name, out) {
            val base = target ?: return@showInstallFailed
            val b = buttons[base.id] ?: return@showInstallFailed
            installApp(base, b)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears the listener only if it is still ours, so a listener another screen set is left
        // alone.
        if (InstallQueue.listener === queueListener) InstallQueue.listener = null
    }

    private fun render(items: List<AppItem>) {
        // Old buttons are dropped with their cards. Any later progress updates reach only the
        // newly built buttons.
        list.removeAllViews()
        buttons.clear()
        // 의존 앱은 다른 앱 설치 시 함께 처리되므로 별도 카드로 두지 않는다.
        for (app in items.filter { !AppCatalog.isDependency(it.id) }) list.addView(buildCard(app))
    }

    private fun nameFor(app: AppItem): String = AppCatalog.displayName(this, app)

    private fun descFor(app: AppItem): String = AppCatalog.displayDesc(this, app)

    /**
     * Only "Media" and "System" are localized; any other category string is shown as it is.
     */
    private fun categoryFor(app: AppItem): String = when (app.category) {
        "Media" -> getString(R.string.store_category_media)
        "System" -> getString(R.string.store_category_system)
        else -> app.category
    }

    // 카탈로그 id → 드로어블 아이콘.
    private fun iconFor(id: String): Int = when (id) {
        "netflix" -> R.drawable.ic_store_netflix
        "tube" -> R.drawable.ic_store_tube
        "wavve" -> R.drawable.ic_store_wavve
        "tving" -> R.drawable.ic_store_tving
        "coupang" -> R.drawable.ic_store_coupang
        "disney" -> R.drawable.ic_store_disney
        "kakaotv" -> R.drawable.ic_store_kakaotv
        "watcha" -> R.drawable.ic_store_watcha
        "soop" -> R.drawable.ic_store_soop
        "chzzk" -> R.drawable.ic_store_chzzk
        "twitch" -> R.drawable.ic_store_twitch
        "navernow" -> R.drawable.ic_store_navernow
        // 알 수 없는 id 는 로고 마크로 채운다.
        else -> R.drawable.bg_logo_mark
    }

    /**
     * Counts as installed only if the main package is present and no dependency is missing or
     * outdated.
     */
    private fun isInstalled(app: AppItem): Boolean =
        installedVersionCode(app) >= 0 && missingDependencies(app).isEmpty()

    // 의존 앱 중 설치되지 않았거나, 카탈로그보다 낮은 버전이 설치돼 있는 것.
    private fun missingDependencies(app: AppItem): List<AppItem> =
        AppCatalog.dependenciesOf(app.id)
            .mapNotNull { depId -> cached.firstOrNull { it.id == depId } }
            .filter { dep ->
                val installedCode = installedVersionCode(dep)
                // A catalog versionCode of 0 or less accepts any installed version. With catalog
                // 120 and installed 110 the dependency counts as missing, and so does an
                // uninstalled one (-1).
                !(installedCode >= 0 && (dep.versionCode <= 0 || installedCode >= dep.versionCode))
            }

    private fun installedVersionCode(app: AppItem): Long =
        installedVersionCode(app.packageName)

    /**
     * Returns -1 for a blank name or a package the manager cannot find. Callers treat anything
     * below 0 as not installed.
     */
    private fun installedVersionCode(pkg: String): Long {
        if (pkg.isBlank()) return -1L
        return try {
            val pi = packageManager.getPackageInfo(pkg, 0)
            // longVersionCode is only available from API 28, so older versions use the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }
    }

    // ─── 비활성화(중지) 앱 처리 ─────────────────────────────
    // 대표 + 의존 패키지 중 비활성(중지)된 게 있으면 그 패키지명을 반환한다.
    // 있으면 버튼이 ‘켜기’로 바뀐다.
    private fun disabledPackage(app: AppItem): String? {
        // The main package comes first, so it is reported when several are disabled. Dependency
        // ids not found in `cached` are skipped.
        val candidates = listOf(app.packageName) + AppCatalog.dependenciesOf(app.id)
            .mapNotNull { depId -> cached.firstOrNull { it.id == depId }?.packageName }
        return candidates.firstOrNull { isDisabled(it) }
    }

    private fun isDisabled(pkg: String): Boolean {
        if (pkg.isBlank()) return false
        return try {
            // MATCH_DISABLED_COMPONENTS lets a disabled app be found instead of throwing. Its
            // `enabled` flag then decides.
            !packageManager.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // “켜기” 클릭 → 비활성 패키지를 삭제하도록 안내한다. 삭제 후 돌아오면
    // resumeReinstall 이 같은 앱의 설치를 이어간다.
    private fun offerReinstall(app: AppItem, pkg: String) {
        // If the disabled package is itself a catalog entry (a dependency), its name is used;
        // otherwise the app's name.
        val label = cached.firstOrNull { it.packageName == pkg }?.let { nameFor(it) } ?: nameFor(app)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.store_disabled_title, label))
            .setMessage(getString(R.string.store_disabled_body, label))
            .setPositiveButton(R.string.store_disabled_go) { dlg, _ ->
                dlg.dismiss()
                // Set before the uninstall screen opens, so resumeReinstall knows which app to
                // continue when the user returns.
                reinstallAfterRemoval = app.id
                startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun updateAvailable(app: AppItem): Boolean {
        // 설치된 버전이 카탈로그 versionCode 보다 낮으면 업데이트 가능.
        val installedCode = installedVersionCode(app)
        // With catalog 120 and installed 110 this is true. If the app is not installed (-1) or the
        // catalog code is 0, it is false.
        return installedCode >= 0 && app.versionCode > 0 && installedCode < app.versionCode
    }

    private fun buildCard(app: AppItem): View {
        // Cards are built entirely in code and styled with the app's colour resources.
        val card = MaterialCardView(this, null, com.google.android.material.R.attr.materialCardViewFilledStyle).apply {
            setCardBackgroundColor(getColor(R.color.ink900))
            radius = dp(20).toFloat()
            strokeColor = getColor(R.color.ink700)
            strokeWidth = dp(1)
            setContentPadding(dp(20), dp(20), dp(20), dp(20))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(14) }
        }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val titleRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        titleRow.addView(ImageView(this).apply {
            setImageResource(iconFor(app.id))
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(14) }
        })
        titleRow.addView(TextView(this).apply {
            text = nameFor(app)
            setTextColor(getColor(R.color.white)); textSize = 18f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        if (app.recommended) {
            titleRow.addView(TextView(this).apply {
                text = getString(R.string.store_recommended)
                setTextColor(getColor(R.color.ink950)); textSize = 11f
                setPadding(dp(8), dp(3), dp(8), dp(3))
                setBackgroundResource(R.drawable.bg_logo_mark)
            })
        }
        col.addView(titleRow)

        col.addView(TextView(this).apply {
            text = "${categoryFor(app)} · ${descFor(app)}"
            setTextColor(getColor(R.color.slate400)); textSize = 14f
            setPadding(0, dp(4), 0, 0)
        })

        val installed = isInstalled(app)
        val needsUpdate = updateAvailable(app)
        val disabledPkg = disabledPackage(app)   // 비활성(중지)된 게 있으면 ‘켜기’로
        // 설치/업데이트/켜기는 주요 액션, 설치됨은 보조 액션.
        val primary = !installed || needsUpdate || disabledPkg != null
        val btn = MaterialButton(this).apply {
            // Precedence is enable, then update, then open, then install, matching the click
            // handling below.
            text = getString(when {
                disabledPkg != null -> R.string.store_enable
                needsUpdate -> R.string.store_update
                installed -> R.string.store_open
                else -> R.string.store_install
            })
            setBackgroundColor(getColor(if (primary) R.color.brand else R.color.ink700))
            setTextColor(getColor(if (primary) R.color.ink950 else R.color.white))
            cornerRadius = dp(14)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(14) }
        }
        btn.setOnClickListener {
            // State is checked again at click time, because the package can change between
            // renders.
            val disabledNow = disabledPackage(app)
            when {
                disabledNow != null -> offerReinstall(app, disabledNow)
                !updateAvailable(app) && isInstalled(app) -> openApp(app)
                else -> installApp(app, btn)
            }
        }
        // Registers the button so queueListener, resumeReinstall and the failure retry can reach
        // it.
        buttons[app.id] = btn
        // 큐에서 설치가 진행 중이면 버튼을 비활성화하고 현재 진행 문구를 보인다.
        InstallQueue.textFor(app.id)?.let { btn.isEnabled = false; btn.text = it }
        col.addView(btn)

        card.addView(col)
        return card
    }

    private fun openApp(app: AppItem) {
        val launch = packageManager.getLaunchIntentForPackage(app.packageName)
        // With no launchable activity, it only shows a toast with the open label.
        if (launch == null) {
            Toast.makeText(this, getString(R.string.store_open), Toast.LENGTH_SHORT).show()
            return
        }
        // Media apps launch only through FirmwareGate.ensure's callback.
        if (app.category == "Media") FirmwareGate.ensure(this) { startActivity(launch) }
        else startActivity(launch)
    }

    private fun markInstalled(btn: MaterialButton) {
        btn.isEnabled = true
        btn.text = getString(R.string.store_open)
        btn.setBackgroundColor(getColor(R.color.ink700))
        btn.setTextColor(getColor(R.color.white))
    }

    private fun installApp(app: AppItem, btn: MaterialButton) {
        // Without a download URL nothing is queued.
        if (app.apkUrl.isBlank()) {
            Toast.makeText(this, getString(R.string.store_no_source), Toast.LENGTH_SHORT).show()
            return
        }
        // 미디어 앱은 펌웨어 게이트를 거친 뒤 설치한다.
        // 설치되지 않은 의존 앱이 있으면 두 앱이 함께 깔림을 먼저 알린다.
        val proceed: () -> Unit = {
            if (app.category == "Media") FirmwareGate.ensure(this) { startInstall(app, btn) }
            else startInstall(app, btn)
        }
        // The notice runs `proceed` as its callback, so the firmware gate and install follow only
        // through it.
        if (missingDependencies(app).isNotEmpty()) {
            InstallHelp.showTwoAppsNotice(this, nameFor(app), proceed)
        } else {
            proceed()
        }
    }

    private fun startInstall(app: AppItem, btn: MaterialButton) {
        // Shizuku 가 준비돼 있으면 설치 권한 없이 곧장 설치한다.
        // 없으면 설치 권한을 확인하고 경고 안내를 거친다.
        if (ShizukuInstaller.isReady()) { doInstall(app, btn); return }
        if (!InstallPermission.canInstall(this)) {
            // The install stops here. The user must tap again after granting the permission.
            InstallHelp.showPermissionGuide(this)
            return
        }
        // 경고 안내 표시 후 설치 진행
        InstallHelp.showWarningsGuide(this) { doInstall(app, btn) }
    }

    // ─── APK 설치 ──────────────────────────────────────────────────────────
    // 빠진 의존 앱과 대표 앱을 InstallQueue 에 넘긴다. 진행 상황은 queueListener 로
    // 버튼에 반영된다.
    private fun doInstall(app: AppItem, btn: MaterialButton) {
        // Disabled at once; queue progress or the next render sets its state after that.
        btn.isEnabled = false
        // Missing dependencies are listed before the app, and the app is also passed on its own as
        // the main target.
        InstallQueue.start(applicationContext, missingDependencies(app) + app, app)
    }

    private fun resetInstallButton(btn: MaterialButton) {
        btn.isEnabled = true
        btn.text = getString(R.string.store_install)
    }

    /**
     * Truncates toward zero. For example, at density 2.75, dp(14) is 38.5, which becomes 38
     * pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
