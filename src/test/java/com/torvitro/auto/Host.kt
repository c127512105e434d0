package com.torvitro.auto

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.torvitro.stubs.Backend
import com.torvitro.stubs.Box
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

/** The host's part in tests: the stand-ins, network requests answered, the main looper run. */
object Host {
    private var backend: Backend? = null
    private var box: Box? = null
    private val answered = HashSet<ConnectivityManager.NetworkCallback>()
    private var netId = 100

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** A fresh backend stand-in on the port the build points the app at. */
    fun backend(): Backend { networksUp = true; backend?.stop(); return Backend(18080).also { backend = it } }

    /** A fresh box stand-in on the port the build points the app at. */
    fun box(make: (Int) -> Box = { Box(it) }): Box { box?.stop(); return make(18081).also { box = it } }

    /** False while no network comes up: requests then wait unanswered (as without cellular data). */
    var networksUp = true

    /** Answers every network request the app has made, as the system does once a network is up. */
    fun answerNetworks() {
        if (!networksUp) return
        val cm = app.getSystemService(ConnectivityManager::class.java)
        for (cb in shadowOf(cm).networkCallbacks) if (answered.add(cb)) cb.onAvailable(ShadowNetwork.newInstance(netId++))
    }

    /** Runs the main looper (and its clock) and answers network requests until [done] holds. */
    fun waitUntil(seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "timed out; last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}, dialog: ${dialog()}"
            }
            answerNetworks()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    /** FirmwareGate's "later" lasts for the process: a test that needs the gate starts a new one. */
    fun newProcess() {
        com.torvitro.auto.guide.FirmwareGate::class.java.getDeclaredField("deferred").apply { isAccessible = true }
            .setBoolean(com.torvitro.auto.guide.FirmwareGate, false)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Clicks a button of the showing AlertDialog. */
    fun click(which: Int = DialogInterface.BUTTON_POSITIVE) {
        (dialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Login as a new user of the backend stand-in, tokens stored as the app stores them. */
    fun login(b: Backend, email: String = "driver@example.com"): com.torvitro.auto.account.AccountStore {
        val store = com.torvitro.auto.account.AccountStore(app)
        kotlinx.coroutines.runBlocking {
            com.torvitro.auto.account.BackendClient(store).register(email, "driver", "secret-pass").getOrThrow()
        }
        return store
    }
}

/** Installs [pkg] as a launchable app at [versionCode], as the package manager would. */
fun installApp(pkg: String, versionCode: Long = 41, enabled: Boolean = true) {
    val pm = shadowOf(Host.app.packageManager)
    val info = android.content.pm.PackageInfo().apply {
        packageName = pkg
        longVersionCode = versionCode
        applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; this.enabled = enabled }
    }
    pm.installPackage(info)
    val main = android.content.ComponentName(pkg, "$pkg.MainActivity")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, android.content.IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    })
}

/** Every view under [root], depth first. */
fun views(root: android.view.View): List<android.view.View> =
    listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The text view under [root] whose text is [text], else the first that starts with it. */
fun textView(root: android.view.View, text: String): android.widget.TextView =
    views(root).filterIsInstance<android.widget.TextView>().let { all ->
        all.firstOrNull { it.text.toString() == text } ?: all.first { it.text.startsWith(text) }
    }
