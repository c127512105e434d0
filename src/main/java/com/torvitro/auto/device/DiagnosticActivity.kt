/*
 * Runs a one-shot dongle diagnostic screen whose views are built in code. After the PowerGuide and
 * WifiGuard callbacks, capture joins the dongle network in a lifecycle coroutine and fetches
 * several logs. It writes them to the app's external files directory and to logcat, parses an
 * Android Auto session from one log and renders it. capture and render fill net, lastLog, lastHost
 * and lastSession, which the copy and upload buttons then read, so those buttons only act after a
 * capture has stored a log. onStop and onDestroy release the network.
 */
package com.torvitro.auto.device

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.torvitro.auto.R

import kotlinx.coroutines.launch

/**
 * Diagnostic screen: shows what the connected dongle reports about the
 * Android Auto session (head unit identity, protocol, resolution).
 */
class DiagnosticActivity : AppCompatActivity() {

    /**
     * Passed to connectDongleAp to pick the dongle's access point.
     */
    private val ssidPrefix = "Torvitro-"
    /**
     * Held so onStop and onDestroy can release it and uploadToServer can reuse it; onStop sets it
     * back to null.
     */
    private var net: TorvitroNetwork? = null

    // Kept so the copy and upload buttons can use the last capture without re-fetching.
    private var lastLog: String? = null
    /**
     * Written by render and read only by uploadToServer to build the verdict line.
     */
    private var lastSession: TorvitroClient.AaSession? = null
    private var lastHost: TorvitroClient.HostStatus? = null

    /**
     * These are assigned in onCreate before capture is launched at its end, so capture and render
     * always find them set.
     */
    private lateinit var summary: TextView
    private lateinit var raw: TextView
    private lateinit var saveStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.diag_title)
        // The scroll view holds a single vertical column that every other view is added to.
        val scroll = ScrollView(this).apply { setBackgroundColor(getColor(R.color.ink950)) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        scroll.addView(col)
        col.addView(TextView(this).apply {
            text = getString(R.string.diag_intro)
            setTextColor(getColor(R.color.slate400))
            textSize = 13f
            setPadding(0, 0, 0, dp(12))
        })
        summary = TextView(this).apply {
            text = getString(R.string.diag_connecting)
            setTextColor(getColor(R.color.white))
            textSize = 15f
            setTextIsSelectable(true)
        }
        col.addView(summary)
        // The status line is rewritten by the file-saving steps in capture and by the upload
        // result.
        saveStatus = TextView(this).apply {
            text = "로그 저장 대기…"
            setTextColor(getColor(R.color.brand))
            textSize = 14f
            setPadding(0, dp(10), 0, dp(6))
            setTextIsSelectable(true)
        }
        col.addView(saveStatus)
        col.addView(TextView(this).apply {
            text = getString(R.string.diag_copy)
            setTextColor(getColor(R.color.brand))
            textSize = 14f
            gravity = Gravity.END
            setPadding(0, dp(16), 0, dp(8))
            isClickable = true
            setOnClickListener { copyRaw() }
        })
        col.addView(TextView(this).apply {
            text = "로그 서버로 전송"
            setTextColor(getColor(R.color.brand))
            textSize = 16f
            gravity = Gravity.END
            setPadding(0, dp(8), 0, dp(12))
            isClickable = true
            setOnClickListener { uploadToServer() }
        })
        // Filled by render with the session's matched lines; it stays empty when no session is
        // parsed.
        raw = TextView(this).apply {
            setTextColor(getColor(R.color.slate500))
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        col.addView(raw)
        setContentView(scroll)
        // Battery-optimisation hint first, then make sure Wi-Fi is on before capturing.
        PowerGuide.ensureShown(this) {
            lifecycleScope.launch {
                WifiGuard.ensureWifiOn(this@DiagnosticActivity) { capture() }
            }
        }
    }

    /** Top-level diagnostic body (runs once Wi-Fi is on). */
    private fun capture() {
        summary.text = getString(R.string.diag_connecting)
        lifecycleScope.launch {
            // A new network object is created per capture and stored in net so it can be released
            // later and reused by the upload.
            val netw = TorvitroNetwork(applicationContext)
            net = netw
            val network = netw.connectDongleAp(ssidPrefix, "88888888", true)
            // Without a dongle network nothing is fetched, lastLog stays null, and the copy and
            // upload buttons only show their warning toasts.
            if (network == null) {
                runOnUiThread { summary.text = getString(R.string.dc_connect_failed) }
                return@launch
            }

            val client = TorvitroClient(device = network)
            // May be null; every later use goes through host?.appver, so logs print "null" rather
            // than failing.
            val host = client.host()
            // ── Copy /RAA.LOG from the dongle, save it and dump it to logcat ──
            val raa = client.xcgi("")
            if (raa != null) {
                try {
                    // The file is named by the current millisecond and written to app-specific
                    // external storage, which needs no storage permission.
                    val raaFile = java.io.File(getExternalFilesDir(null), "${System.currentTimeMillis()}.txt")
                    raaFile.writeText(raa)
                    val raaLines = raa.split(*charArrayOf())
                    // A line is kept when it contains any of the keywords, ignoring case.
                    val raaHits = raaLines.filter { Regex("MX1|MX2|car_address|NOCARBT|nocarbt2|hndSvcRsp|byebye|bye\\b|device_create|AT#CC|DIFFERENT|Bluetooth\\.c|PairRsp|make=|WIRELESS|goc\\.c|lygoc", RegexOption.IGNORE_CASE).containsMatchIn(it) }
                    android.util.Log.i("KBL_RAALOG", "${raa.length} chars, ${raaLines.size} lines, hits=${raaHits.size}, file=${raaFile.name}, host=${host?.appver} ===")
                    // Only the last 400 matching lines reach logcat, so a long log cannot flood
                    // it.
                    for (line in raaHits.takeLast(400)) android.util.Log.i("KBL_RAALOG", line)
                    android.util.Log.i("KBL_RAALOG", "=== /RAA.LOG (tail 60 raw) ===")
                    for (line in raaLines.takeLast(60)) android.util.Log.i("KBL_RAALOG", "TAIL| $line")
                    android.util.Log.i("KBL_RAALOG", "=== /RAA.LOG END ===")
                    runOnUiThread { saveStatus.text = "${raaFile.name}\n${raa.length}${raaLines.size}${raaHits.size}" }
                } catch (t: Throwable) {
                    android.util.Log.w("KBL_RAALOG", "raa.log save failed", t)
                    runOnUiThread { saveStatus.text = "${t.message}" }
                }
            } else {
                android.util.Log.i("KBL_RAALOG", "raa.log fetch null (x.cgi unreachable / file absent)")
            }

            // ── AA shim probe, dumped to logcat (tag KBL_DONGLELOG) ──
            val probe = client.fetchShimProbe()
            android.util.Log.i("KBL_DONGLELOG", "=== SHIM PROBE (host=${host?.appver}) ===")
            // When the probe is null a placeholder message is split instead, so the section header
            // and count still print.
            val probeLines = (probe ?: "(no /dhu.txt — shim fw not flashed, or no AA session this boot)").split(*charArrayOf())
            // Keep only the shim-relevant lines; fall back to the raw tail when none match.
            val sig = probeLines.filter { Regex("SSL|make was|found|SSLhex|active|msg type|HeadUnit|INTERP|ly[RW]|a1=|@[0-9a-f]{6}", RegexOption.IGNORE_CASE).containsMatchIn(it) }
            // If no line matches, the last 250 lines are shown; with 40 matches out of 900 lines,
            // just those 40 are shown.
            val show = sig.ifEmpty { probeLines.takeLast(250) }
            android.util.Log.i("KBL_DONGLELOG", "(probe ${probeLines.size} lines, showing ${show.size})")
            // Matched lines are capped at the first 300.
            for (ln in show.take(300)) android.util.Log.i("KBL_DONGLELOG", ln)
            android.util.Log.i("KBL_DONGLELOG", "=== /SHIM PROBE ===")

            val plainLog = client.fetchLogPlain()
            if (plainLog != null) {
                // Save the plain-text dongle log and pin the input-device lines across the whole log.
                // /dev/input 감지 여부(hndTouch/hndKey…)를 같이 파일로 저장해 직접 확인 가능.
                try {
                    val plainFile = java.io.File(getExternalFilesDir(null), "${System.currentTimeMillis()}.txt")
                    plainFile.writeText(plainLog)
                    val inputHits = plainLog.split(*charArrayOf()).filter { Regex("hndKey|hndTouch|hndAbsolute|hndRelative|InputSource|keycode|n_keys|n_data|n_pointer|Bluetooth\\.c|PairRsp|DIFFERENT|input_source|touchpad|touchscreen", RegexOption.IGNORE_CASE).containsMatchIn(it) }
                    // input_lines.txt has a fixed name, so each capture overwrites the previous
                    // one.
                    java.io.File(getExternalFilesDir(null), "input_lines.txt").writeText(
                        "${plainFile.name} totalLines=${plainLog.split(*charArrayOf()).size} hits=${inputHits.size}\n\n" + inputHits.joinToString("\n"))
                    android.util.Log.i("KBL_DONGLELOG", "${plainFile.absolutePath} inputHits=${inputHits.size}")
                    runOnUiThread {
                        saveStatus.text = "${plainFile.name}${plainLog.length}${inputHits.size}"
                        android.widget.Toast.makeText(this@DiagnosticActivity, "로그 저장됨 (입력 ${inputHits.size})", android.widget.Toast.LENGTH_LONG).show()
                    }
                } catch (t: Throwable) { runOnUiThread { saveStatus.text = "${t.message}" } }
            } else runOnUiThread { saveStatus.text = "" }
            val log = client.fetchLog()
            // The plain log is preferred for copy and upload; the other log is the fallback, and
            // if both are null those buttons refuse.
            lastLog = plainLog ?: log

            // Also save the fetched log; its input-device lines are kept only when no plain log gave them.
            if (log != null) try {
                val f = java.io.File(getExternalFilesDir(null), "donglelog_${System.currentTimeMillis()}.txt")
                f.writeText(log)
                val inputHits = log.split(*charArrayOf()).filter { Regex("hndKey|hndTouch|hndAbsolute|hndRelative|InputSource|keycode|n_keys|Bluetooth\\.c|PairRsp|DIFFERENT|input_source|touchpad|touchscreen", RegexOption.IGNORE_CASE).containsMatchIn(it) }
                if (plainLog == null) java.io.File(getExternalFilesDir(null), "input_lines.txt").writeText("saved=${f.name} totalLines=${log.split(*charArrayOf()).size} hits=${inputHits.size}\n\n" + inputHits.joinToString("\n"))
                android.util.Log.i("KBL_DONGLELOG", "saved ${f.absolutePath} inputHits=${inputHits.size}")
            } catch (_: Throwable) {}

            // Dump the complete log, printable characters only, in 1500-char chunks.
            if (log != null) {
                android.util.Log.i("KBL_DONGLELOG", "=== BEGIN (${log.length} chars, host=${host?.appver}) ===")
                android.util.Log.i(
                    "KBL_DONGLELOG",
                    "${has(log, "")} dmesgish=${has(log,"Freecess")||has(log,"init:")||has(log,"<6>")||has(log,"random:")}${has(log, "")}${has(log, "")} preload=${has(log, "preload")} raaservice=${has(log, "raaservice")} maps=${has(log, "in maps")}"
                )
                // Characters outside codes 32..126, other than newline, become spaces, and runs of
                // three or more spaces collapse to two. For example, a, three tabs, b becomes a,
                // three spaces, b, then a, two spaces, b.
                val clean = log.map { if (it.code in 32..126) it else if (it == '\n') '\n' else ' ' }.joinToString("")
                    .replace(Regex(" {3,}"), "  ")
                // A 4000-character log splits into entries [0] and [1] of 1500 characters and [2]
                // of 1000, keeping each one below logcat's per-message size limit.
                clean.chunked(1500).forEachIndexed { i, c -> android.util.Log.i("KBL_DONGLELOG", "[$i] $c") }
                android.util.Log.i("KBL_DONGLELOG", "=== END ===")
            } else android.util.Log.i("KBL_DONGLELOG", "fetchLog returned null (host=${host?.appver})")

            // The session is parsed only from fetchLog's result, not from the plain log.
            val session = if (log != null) client.parseAaSession(log) else null

            // render touches views, so it is posted to the UI thread.
            runOnUiThread { render(host, session, log) }
        }
    }

    /**
     * This is a case-insensitive substring test used only for the flags in the BEGIN line.
     */
    private fun has(log: String, word: String): Boolean = log.contains(word, ignoreCase = true)

    /**
     * render stores host and session for uploadToServer before anything can return early, so even
     * a failed capture clears stale values.
     */
    private fun render(host: TorvitroClient.HostStatus?, s: TorvitroClient.AaSession?, log: String?) {
        lastHost = host
        lastSession = s
        // With neither host status nor log there is nothing to show beyond the connection failure.
        if (host == null && log == null) {
            summary.text = getString(R.string.dc_connect_failed)
            return
        }
        val sb = StringBuilder()
        // The firmware line appears only when host status was fetched.
        if (host != null) sb.append(getString(R.string.diag_fw, host.appver)).append('\n')

        if (s == null) {
            sb.append(getString(R.string.diag_no_session))
        } else {
            sb.append("\n")
            sb.append(getString(R.string.diag_make, s.make ?: "-")).append('\n')
            sb.append(getString(R.string.diag_model, s.model ?: "-")).append('\n')
            sb.append(getString(R.string.diag_year, s.year ?: "-")).append('\n')
            sb.append(getString(R.string.diag_proto, s.protocolVersion ?: "-")).append('\n')
            sb.append(getString(R.string.diag_res, s.resolution ?: "-")).append("")
            sb.append(if (s.shimActive) "" else "").append("")
            sb.append(if (s.shimRewroteMake) "" else "").append("\n\n")
            // The closing verdict string depends only on isDhu.
            sb.append(if (s.isDhu()) getString(R.string.diag_verdict_dhu) else getString(R.string.diag_verdict_notdhu))
        }
        summary.text = sb.toString()
        raw.text = s?.matchedLines?.joinToString("\n") ?: ""
    }

    /**
     * Copies whichever log capture stored in lastLog, without fetching again.
     */
    private fun copyRaw() {
        val text = lastLog
        if (text == null) {
            android.widget.Toast.makeText(this, R.string.diag_nothing, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("torvitro-log", text))
        android.widget.Toast.makeText(this, R.string.diag_copied, android.widget.Toast.LENGTH_SHORT).show()
    }

    /** Submit the parsed identity and the raw log to the server. */
    private fun uploadToServer() {
        val log = lastLog
        if (log == null) {
            android.widget.Toast.makeText(this, "먼저 동글 로그를 가져와야 합니다 (화면을 다시 열어주세요)", android.widget.Toast.LENGTH_LONG).show()
            return
        }
        val s = lastSession
        // Builds a one-line summary in which missing firmware, make or model become "-".
        val verdict = buildString {
            append("DIAG")
            append(" fw=").append(lastHost?.appver ?: "-")
            if (s != null) {
                append(" make=").append(s.make ?: "-")
                append(" model=").append(s.model ?: "-")
                append("").append(if (s.isDhu()) "yes" else "")
                append(" makeGoogle=").append(if (s.shimRewroteMake) "yes" else "")
            } else append(" (no AA session in log)")
        }
        // A make of X and a null model gives "X"; with both null the join is blank and becomes
        // "-".
        val head = listOfNotNull(s?.make, s?.model).joinToString(" / ").ifBlank { "-" }
        val dongleId = lastHost?.appver ?: "dongle"
        saveStatus.text = "서버 전송 중…"
        lifecycleScope.launch {
            // Claim an internet-capable network first, with a timeout.
            val inet = kotlinx.coroutines.withTimeoutOrNull(10_000) {
                // The capture's network is reused when it is still held; otherwise a new one is
                // created and stored so onStop can release it.
                val nw = net ?: TorvitroNetwork(applicationContext).also { net = it }
                nw.requestInternet()
            }
            com.torvitro.auto.CrashReporter.submitDiag(
                verdict,
                log,
                head,
                dongleId,
                inet,
            ) { ok ->
                runOnUiThread {
                    saveStatus.text = if (ok) "✓ 서버 전송 완료" else "✗ 서버 전송 실패 — 휴대폰 데이터(셀룰러)를 켜고 다시 눌러주세요"
                    android.widget.Toast.makeText(this@DiagnosticActivity, if (ok) "서버로 전송됨" else "", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Converts dp to pixels and truncates, so 13 dp at density 1.33 gives 17 px and 20 dp at 2.75
     * gives 55 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Releasing the network here frees it whenever the screen leaves view. capture is started only
     * from onCreate, so returning to the screen does not refetch, and a later upload builds a new
     * network.
     */
    override fun onStop() {
        super.onStop()
        net?.release()
        net = null
    }

    /**
     * After onStop has run, net is already null, so this release only acts if onStop was skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        net?.release()
    }
}
