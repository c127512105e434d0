package com.torvitro.auto.store

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import com.torvitro.auto.R
import com.torvitro.auto.installer.AutoAppInstaller
import com.torvitro.auto.installer.InstallOutcome
import com.torvitro.auto.remote.CarSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one install chain at a time, in order, and reports its progress to a [Listener].
 * Progress is kept in memory only and is cleared when the chain ends.
 */
object InstallQueue {
    private const val TAG = "InstallQueue"

    interface Listener {
        /** [text] is a short status line for the app identified by [appId]. */
        fun onProgress(appId: String, text: String?)
        fun onFinished(appId: String, installed: Boolean)
    }

    @Volatile var listener: Listener? = null

    /**
     * Callbacks and publish run on the main thread. Only the installer call moves to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    @Volatile private var runningId: String? = null
    @Volatile private var progressText: String? = null
    @Volatile var lastTargetId: String? = null
        private set

    fun runningApp(): String? = runningId
    fun textFor(appId: String): String? = if (appId == runningId) progressText else null

    /**
     * Install every app of [queue] in order on one serial chain, reporting progress under [target].
     * Each app but the last must be really installed before the next one starts.
     */
    fun start(context: Context, queue: List<AppItem>, target: AppItem) {
        // A second call while a chain runs is dropped, not queued. runningId is set before the
        // launch so a call made before the coroutine starts is also rejected.
        if (runningId != null) return                     // already installing
        val ctx = context.applicationContext
        runningId = target.id
        lastTargetId = target.id
        InstallOutcome.reset()
        scope.launch {
            var ok = false
            try {
                // An empty queue runs no step and finishes with installed = false.
                for ((index, app) in queue.withIndex()) {
                    val isLast = index >= queue.lastIndex
                    // Step names are shown only for multi-app chains, so a single install gets the
                    // plain texts.
                    val step = if (queue.size > 1) AppCatalog.displayName(ctx, app) else null
                    val outcome = installOne(ctx, app, target.id, step)
                    if (!outcome.success) {
                        toast(ctx, ctx.getString(R.string.store_install_failed, outcome.step, outcome.message))
                        break
                    }
                    if (!isLast) {
                        // wait for the package to be really installed before the next step
                        publish(target.id, ctx.getString(R.string.store_step_waiting, AppCatalog.displayName(ctx, app)))
                        if (!awaitPackage(ctx, app.packageName, app.versionCode)) {
                            toast(ctx, ctx.getString(R.string.store_dependency_cancelled,
                                AppCatalog.displayName(ctx, app)))
                            break
                        }
                    } else {
                        if (outcome.silent) {
                            // give the silent install time to land before confirming it
                            publish(target.id, installingText(ctx, step))
                            // The wait result is ignored here: the last app is reported as done
                            // even after a timeout.
                            awaitPackage(ctx, app.packageName, app.versionCode)
                        }
                        toast(ctx, ctx.getString(
                            if (outcome.silent) R.string.store_installed_silently else R.string.store_install_started))
                        ok = true
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "install chain failed", e)
                toast(ctx, ctx.getString(R.string.store_install_failed, "install", e.message.orEmpty()))
            } finally {
                // This runs on success, break, exception or cancellation. State is cleared before
                // onFinished, so the listener sees no running app.
                runningId = null
                progressText = null
                // A sync failure is swallowed so that onFinished is still called.
                runCatching { CarSync.push(ctx) }
                listener?.onFinished(target.id, ok)
            }
        }
    }

    private data class Outcome(val success: Boolean, val silent: Boolean, val step: String, val message: String)

    /** download → (maybe transform) → install, for one [app], reporting progress under [reportAs]. */
    private suspend fun installOne(ctx: Context, app: AppItem, reportAs: String, step: String?): Outcome {
        publish(reportAs, downloadingText(ctx, step, 0))
        val file = ApkDownloader.download(ctx, app.apkUrl, app.id, app.sha256) { pct ->
            publish(reportAs, downloadingText(ctx, step, pct))
        } ?: return Outcome(false, false, "download", ctx.getString(R.string.store_download_failed))

        publish(reportAs, installingText(ctx, step))
        val prefs = ctx.getSharedPreferences("autostore_packages", Context.MODE_PRIVATE)
        /**
         * The pinned name is reused on every later install of this app, and it is stored only when
         * transform is on and a renamed package came back.
         */
        val pinned = prefs.getString("renamed_${app.id}", null)   // package name chosen by an earlier transform
        val r = withContext(Dispatchers.IO) {
            AutoAppInstaller.process(ctx, file, pinned, app.transform)
        }
        if (app.transform && r.renamedPackage != null) {
            prefs.edit().putString("renamed_${app.id}", r.renamedPackage).apply()
        }
        /**
         * An outcome counts as silent only when the installer's message mentions Shizuku.
         */
        return Outcome(r.success, r.message.contains("Shizuku"), r.step, r.message)
    }

    /**
     * Wait until [pkg] is installed at >= [minVc] (any version if [minVc] <= 0), or an install
     * of it fails, or two minutes pass. Returns true only on a verified install.
     */
    private suspend fun awaitPackage(ctx: Context, pkg: String, minVc: Long): Boolean {
        // elapsedRealtime is monotonic, so clock changes don't move the deadline. That is 120 000
        // ms at 400 ms per poll, about 300 checks.
        val deadline = SystemClock.elapsedRealtime() + 120_000
        while (SystemClock.elapsedRealtime() < deadline) {
            val vc = installedVersionCode(ctx, pkg)
            // vc >= 0 means the package is present. Presence is checked before failure, so a
            // package that is already installed wins.
            if (vc >= 0 && (minVc <= 0 || vc >= minVc)) return true
            if (InstallOutcome.failedFor(pkg)) return false
            delay(400)
        }
        return false
    }

    /** The installed versionCode of [pkg], or -1 if absent. */
    fun installedVersionCode(ctx: Context, pkg: String): Long {
        // A blank name counts as absent, so awaitPackage then waits for a failure or the timeout.
        if (pkg.isBlank()) return -1
        return try {
            val pi = ctx.packageManager.getPackageInfo(pkg, 0)
            // longVersionCode exists from API 28. Older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
        } catch (_: PackageManager.NameNotFoundException) { -1 }
    }

    private fun publish(appId: String, text: String?) {
        progressText = text
        listener?.onProgress(appId, text)
    }

    private fun toast(ctx: Context, msg: String) =
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

    private fun downloadingText(ctx: Context, step: String?, pct: Int) =
        if (step == null) ctx.getString(R.string.store_downloading, pct)
        else ctx.getString(R.string.store_step_downloading, step, pct)

    private fun installingText(ctx: Context, step: String?) =
        if (step == null) ctx.getString(R.string.store_installing)
        else ctx.getString(R.string.store_step_installing, step)
}
