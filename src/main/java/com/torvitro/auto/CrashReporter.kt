/*
 * Builds crash and error reports as JSON with app, device and logcat details, writes each one to a
 * file in a private queue folder, and uploads them by HTTP POST. init must run first, since it
 * sets the context that every other member reads, installs the crash handler and starts a flush.
 * Flushes run on one daemon thread and send queued files one at a time in name order. submitDiag
 * posts straight away on its own thread and queues the report only if that fails.
 */
package com.torvitro.auto

import android.content.Context
import android.net.Network
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Remote telemetry.
 *
 * Catches uncaught crashes + explicit errors, attaches a logcat tail, and
 * uploads to the backend. Reports are queued to disk first and flushed on
 * init and after each reported error; files that fail to upload stay queued.
 * Posts plain JSON over HttpURLConnection — no networking deps needed.
 *
 * Uploads technical diagnostics (stack trace, logcat, device model) together
 * with a random per-install id, never a hardware id.
 */
object CrashReporter {

    /**
     * Set once by init; calling any other member before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * A single worker runs flushes one after another, so two flush calls never upload the same
     * queued file at the same time; the daemon flag keeps this thread from holding the process
     * open.
     */
    private val flusher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "telemetry-flush").apply { isDaemon = true }
    }

    private const val PREFS = "torvitro_telemetry"
    private const val KEY_DEVICE_ID = "device_id"
    private const val QUEUE_DIR = "crash_queue"
    private val ENDPOINT = BuildConfig.TELEMETRY_URL

    /** Install the global crash handler and flush any queued reports. */
    fun init(context: Context) {
        // applicationContext so we never retain the Activity.
        appContext = context.applicationContext

        // Saved before it is replaced so that each crash is still passed on to the earlier
        // handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // The crash is only written to disk here and is sent on a later flush; runCatching
                // keeps a failed write from skipping the hand-off below.
                enqueue(build("crash", throwable.message ?: throwable.javaClass.simpleName, stack(throwable)))
            }
            // Hand the crash on to the previously installed handler.
            previous?.uncaughtException(thread, throwable)
        }
        // Uploads reports queued by earlier runs, including crashes saved by the handler above.
        flush()
    }

    /** Report a non-fatal, explicitly-caught error. */
    fun reportError(message: String, throwable: Throwable? = null) {
        // Failures while building or writing are swallowed so the caller never sees an exception;
        // the flush below still sends whatever is already queued.
        runCatching {
            val trace = throwable?.let { stack(it) } ?: ""
            enqueue(build("error", message, trace))
        }
        flush()
    }

    /**
     * Submits a diagnostic report on a background thread; when the POST fails
     * the payload is queued to disk so the flusher retries later.
     *
     * @param summary  problem summary.
     * @param dongleLog the dongle-side problem log text (last 40 000 chars kept).
     * @param headUnit  head-unit description (first 120 chars kept).
     * @param dongleId  replaces the per-install device id when not blank.
     * @param network   when non-null, the connection is opened on this network.
     * @param onResult  called with true when the backend accepted the report.
     */
    fun submitDiag(
        summary: String,
        dongleLog: String,
        headUnit: String,
        dongleId: String,
        network: Network? = null,
        onResult: (Boolean) -> Unit = {},
    ) {
        if (ENDPOINT.isBlank()) { onResult(false); return }
        val obj = build("info", summary, "")
        // Overwrites the logcat tail that build added; takeLast keeps the end, so a 50 000-char
        // log loses its first 10 000 chars.
        obj.put("logcat", dongleLog.takeLast(40_000))
        obj.put("head_unit", headUnit.take(120))
        // Replaces the per-install id set by build; an id of 100 chars is cut to its first 64.
        if (dongleId.isNotBlank()) obj.put("device_id", dongleId.take(64))
        // Off the caller thread: POST can run up to 8s per timeout.
        thread(isDaemon = true) {
            // An exception from post counts as a failure, the same as a non-2xx code.
            val ok = runCatching { post(ENDPOINT, obj.toString(), network) }.getOrDefault(false)
            // This copy is not flushed here; it goes out on the next init or reportError.
            if (!ok) runCatching { enqueue(obj) } // offline-safe: flusher retries later
            onResult(ok)
        }
    }

    /**
     * Builds the shared report body; when package info cannot be read, the version name is empty
     * and the build number is 0.
     */
    private fun build(level: String, message: String, stacktrace: String): JSONObject {
        val pkg = appContext.packageName
        val pInfo = runCatching { appContext.packageManager.getPackageInfo(pkg, 0) }.getOrNull()
        val versionCode = pInfo?.let {
            // longVersionCode exists from API 28; older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else @Suppress("DEPRECATION") it.versionCode
        } ?: 0
        return JSONObject().apply {
            put("level", level)
            put("package_name", pkg)
            put("app_version", pInfo?.versionName ?: "")
            put("app_build", versionCode)
            put("device_id", deviceId())
            put("manufacturer", Build.MANUFACTURER ?: "")
            put("model", Build.MODEL ?: "")
            put("android_release", Build.VERSION.RELEASE ?: "")
            put("android_sdk", Build.VERSION.SDK_INT)
            put("message", message.take(300))
            put("stacktrace", stacktrace.take(20_000))
            put("logcat", logcatTail().take(40_000))
        }
    }

    /**
     * Renders the whole trace, causes included, exactly as printStackTrace prints it.
     */
    private fun stack(t: Throwable): String =
        StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()

    /** Last 300 logcat lines — best-effort, never throws. */
    private fun logcatTail(): String = runCatching {
        // -d dumps the buffer and exits instead of streaming, so readText returns; -t 300 limits
        // the output to the last 300 lines.
        val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "300", "-v", "time"))
        proc.inputStream.bufferedReader().use { it.readText() }
    }.getOrDefault("")

    /** Stable per-install id (no hardware identifiers). */
    private fun deviceId(): String {
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The first call stores a random UUID and later calls return that stored value.
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val generated = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
            generated
        }
    }

    private fun queueDir(): File = File(appContext.filesDir, QUEUE_DIR).apply { mkdirs() }

    private fun enqueue(payload: JSONObject) {
        // The millisecond prefix makes name order follow creation order for flush, and the UUID
        // keeps two reports made in the same millisecond apart.
        val file = File(queueDir(), "${System.currentTimeMillis()}_${UUID.randomUUID()}.json")
        file.writeText(payload.toString())
    }

    /** Try to upload queued reports; delete each on a 2xx, keep on failure. */
    private fun flush() {
        if (ENDPOINT.isBlank()) return
        flusher.execute {
            // listFiles gives null if the folder can't be listed, and then nothing is sent; a file
            // whose upload fails stays for the next flush.
            queueDir().listFiles()?.sortedBy { it.name }?.forEach { file ->
                val ok = runCatching { post(ENDPOINT, file.readText()) }.getOrDefault(false)
                if (ok) file.delete()
            }
        }
    }

    @Throws(IOException::class)
    private fun post(endpoint: String, body: String, network: Network? = null): Boolean {
        val url = URL(endpoint)
        // With a Network, the connection goes over that network instead of the default one.
        val conn = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        return try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Only 2xx counts as accepted; reading responseCode waits for the reply, bounded by
            // the 8 s read timeout.
            conn.responseCode in 200..299
        } finally {
            // Runs even when writing or reading threw, releasing the connection before the
            // exception reaches the caller.
            conn.disconnect()
        }
    }
}
