package com.torvitro.auto.device

import android.net.Network
import com.torvitro.auto.BuildConfig
import com.torvitro.auto.account.VideoModeActivity
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

/**
 * Client of the box's local HTTP API (reached over the box's own Wi-Fi, [device]) and of the
 * backend's firmware releases (reached over [internet]). Either network may be null, which means
 * the default route. Box calls answer null when the box does not answer.
 */
class TorvitroClient(device: Network? = null, internet: Network? = null) {

    data class HostStatus(val appver: String, val serial: String?, val model: String?)

    data class DeviceIdentity(
        val chipId: String,
        val btName: String?,
        val btMac: String?,
        val wifiMac: String?,
        val hwRev: String?,
    )

    data class UpdateInfo(val newVersion: String, val url: String, val notes: String?)

    data class UploadResult(val ok: Boolean, val detail: String)

    /** The head unit of the last Android Auto session in the box's log. */
    data class AaSession(
        val make: String?,
        val model: String?,
        val year: String?,
        val protocolVersion: String?,
        val resolution: String?,
        val shimActive: Boolean,
        val shimRewroteMake: Boolean,
        val matchedLines: List<String>,
    ) {
        /** The desktop head unit identifies itself as make Google, model "Desktop Head Unit". */
        fun isDhu(): Boolean =
            make.equals("Google", ignoreCase = true) &&
                model?.contains("Desktop Head Unit", ignoreCase = true) == true
    }

    private val box = client(device, readSeconds = 15)
    private val uploader = client(device, readSeconds = 120)
    private val web = client(internet, readSeconds = 60)

    private fun client(network: Network?, readSeconds: Long): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(readSeconds, TimeUnit.SECONDS)
            .apply { network?.let { socketFactory(it.socketFactory) } }
            .build()

    // ── the box ──────────────────────────────────────────────────────────

    suspend fun host(): HostStatus? = boxJson("/host")?.let {
        HostStatus(it.getString("appver"), it.optString("serial").ifBlank { null },
            it.optString("model").ifBlank { null })
    }

    /** The box's own identity; null on firmware that does not report one. */
    suspend fun deviceIdentity(): DeviceIdentity? = boxJson("/identity")?.let {
        val chip = it.optString("chip_id")
        if (chip.isBlank()) null
        else DeviceIdentity(chip, it.optString("bt_name").ifBlank { null },
            it.optString("bt_mac").ifBlank { null }, it.optString("wifi_mac").ifBlank { null },
            it.optString("hw_rev").ifBlank { null })
    }

    /** Runs [cmd] in the box's shell; its output, or null when the box does not answer. */
    suspend fun xcgi(cmd: String): String? =
        boxText(Request.Builder().url("$DEVICE_BASE/x.cgi").post(cmd.toRequestBody(TEXT)).build())

    /** The shim's probe file, written when the shim firmware sees an Android Auto session. */
    suspend fun fetchShimProbe(): String? = boxGet("/dhu.txt")
    suspend fun fetchLogPlain(): String? = boxGet("/log.txt")
    suspend fun fetchLog(): String? = boxGet("/log")

    /** The box's settings, each name to its current value. */
    suspend fun settings(): Map<String, Int>? = boxJson("/settings")?.let { o ->
        o.keys().asSequence().associateWith { o.getInt(it) }
    }

    suspend fun setSetting(name: String, value: Int): Boolean =
        boxText(Request.Builder().url("$DEVICE_BASE/settings")
            .post(JSONObject().put(name, value).toString().toRequestBody(JSON)).build()) != null

    suspend fun resetSettings(): Boolean =
        boxText(Request.Builder().url("$DEVICE_BASE/settings/reset")
            .post(ByteArray(0).toRequestBody(null)).build()) != null

    /** Sends the firmware image to the box, which then installs it. */
    suspend fun uploadFirmware(image: ByteArray, onProgress: (Int) -> Unit): UploadResult =
        withContext(Dispatchers.IO) {
            val body = object : RequestBody() {
                override fun contentType() = OCTET
                override fun contentLength() = image.size.toLong()
                override fun writeTo(sink: BufferedSink) {
                    var sent = 0
                    while (sent < image.size) {
                        val n = minOf(CHUNK, image.size - sent)
                        sink.write(image, sent, n)
                        sent += n
                        onProgress(sent * 100 / image.size)
                    }
                }
            }
            try {
                uploader.newCall(Request.Builder().url("$DEVICE_BASE/upload").post(body).build())
                    .execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        val o = runCatching { JSONObject(text) }.getOrNull()
                        if (resp.isSuccessful && o?.optBoolean("ok") == true) UploadResult(true, "")
                        else UploadResult(false, o?.optString("detail")?.ifBlank { null } ?: "HTTP ${resp.code}")
                    }
            } catch (e: IOException) {
                UploadResult(false, e.message ?: "upload failed")
            }
        }

    /** The box's install state: 3 = done, above 3 a failure code; null when it does not answer. */
    suspend fun pollUpdateState(): Int? = boxGet("/update_state")?.trim()?.toIntOrNull()

    // ── firmware releases (backend) ──────────────────────────────────────

    /** The newest video release for the box's model when it is newer than the box's appver. */
    suspend fun checkUpdate(st: HostStatus): UpdateInfo? =
        latestForMode(st, VideoModeActivity.MODE_VIDEO)?.takeIf { isNewer(it.newVersion, st.appver) }

    /** The newest release of [mode]'s channel ("video" or "general"); null when it has none. */
    suspend fun latestForMode(st: HostStatus, mode: String): UpdateInfo? = withContext(Dispatchers.IO) {
        val url = "${BuildConfig.API_BASE}/api/firmware/latest/?model=${st.model.orEmpty()}&channel=$mode"
        web.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.code == 404) return@use null
            if (!resp.isSuccessful) throw IOException("firmware releases: HTTP ${resp.code}")
            val o = JSONObject(resp.body?.string().orEmpty())
            UpdateInfo(o.getString("version"), o.getString("url"), o.optString("notes").ifBlank { null })
        }
    }

    /** The firmware image at [url], or null on failure, reporting percent progress. */
    suspend fun downloadFirmware(url: String, onProgress: (Int) -> Unit): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                web.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) return@use null
                    val total = body.contentLength()
                    val out = java.io.ByteArrayOutputStream()
                    body.byteStream().use { ins ->
                        val buf = ByteArray(CHUNK)
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            if (total > 0) onProgress((out.size() * 100L / total).toInt())
                        }
                    }
                    out.toByteArray()
                }
            } catch (e: IOException) { null }
        }

    // ── the box's log ────────────────────────────────────────────────────

    /**
     * Reads the last Android Auto session from the box's log: its "HeadUnit" line carries
     * make=…; model=…; year=…; protocol=…; resolution=…, and the shim's lines say whether it ran
     * ("shim: active") and whether it rewrote the make ("shim: make was <real make>, …"), in which
     * case the real make is reported. Null when the log holds no session.
     */
    fun parseAaSession(log: String): AaSession? {
        val lines = log.lines()
        val headUnits = lines.filter { "HeadUnit" in it }
        val last = headUnits.lastOrNull() ?: return null
        val fields = FIELD.findAll(last.substringAfter("HeadUnit"))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
        val shimLines = lines.filter { it.contains("shim:", ignoreCase = true) }
        val realMake = shimLines.mapNotNull { MAKE_WAS.find(it)?.groupValues?.get(1)?.trim() }.lastOrNull()
        return AaSession(
            make = realMake ?: fields["make"],
            model = fields["model"],
            year = fields["year"],
            protocolVersion = fields["protocol"],
            resolution = fields["resolution"],
            shimActive = shimLines.any { it.contains("active", ignoreCase = true) },
            shimRewroteMake = realMake != null,
            matchedLines = headUnits + shimLines,
        )
    }

    // ── plumbing ─────────────────────────────────────────────────────────

    private suspend fun boxGet(path: String): String? =
        boxText(Request.Builder().url(DEVICE_BASE + path).build())

    private suspend fun boxJson(path: String): JSONObject? =
        boxGet(path)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private suspend fun boxText(req: Request): String? = withContext(Dispatchers.IO) {
        try {
            box.newCall(req).execute().use { resp -> if (resp.isSuccessful) resp.body?.string() else null }
        } catch (e: IOException) { null }
    }

    companion object {
        /** The box's address: its own access point by default; runs and tests set the stand-in's. */
        val DEVICE_BASE: String = System.getProperty("torvitro.device.base") ?: "http://192.168.43.1"

        private const val CHUNK = 16 * 1024
        private val TEXT = "text/plain; charset=utf-8".toMediaType()
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val OCTET = "application/octet-stream".toMediaType()
        private val FIELD = Regex("""(\w+)=([^;]*)""")
        private val MAKE_WAS = Regex("""make was ([^,]+)""", RegexOption.IGNORE_CASE)

        /** Dotted versions compared part by part as numbers, e.g. 2.10.0 is newer than 2.9.3. */
        private fun isNewer(candidate: String, current: String): Boolean {
            val a = candidate.split('.', '-').map { it.toIntOrNull() ?: 0 }
            val b = current.split('.', '-').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}
