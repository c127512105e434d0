/*
 * STAND-IN of the Auto Box dongle (a device, not rebuilt): its local HTTP API on 127.0.0.1 with
 * the state a box reports (appver, serial, model, chip id, Bluetooth name, firmware mode, its
 * settings), a log holding the Android Auto session of the head unit it is started with, the
 * shim's /dhu.txt, the command endpoint (reboot, mode switch), and the firmware upload after which
 * its install state moves 1 → 2 → 3 over the polls and it then reports the uploaded version.
 */
package com.torvitro.stubs

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Box(
    val port: Int,
    @Volatile var appver: String = "2.0.0",
    val serial: String = "TVB-000123",
    val model: String = "TV-A1",
    /** Null for firmware that does not report its identity. */
    val chipId: String? = "CHIP-8F3A21",
    val btName: String = "Torvitro-8F3A",
    /** The head unit of the last session: make, model, year, protocol, resolution. */
    val headUnit: List<String> = listOf("Hyundai", "IONIQ 5", "2023", "1.7", "1920x1080"),
    /** The make the shim rewrote the head unit's make from; null when the shim did not run. */
    val shimRealMake: String? = null,
) {
    @Volatile var mode = "general"
    @Volatile var updateState = 0
    @Volatile var reboots = 0
    /** Answers nothing to the install-state poll, as while it reboots on its own. */
    @Volatile var silent = false
    /** A failure code (above 3) the install ends with instead of 3. */
    @Volatile var failCode: Int? = null
    val commands = CopyOnWriteArrayList<String>()
    val settings = LinkedHashMap(DEFAULTS)
    private var pending: Map<String, String>? = null

    private val server = serve(port) { synchronized(this) { handle(it) } }

    fun stop() = server.stop(0)

    private fun handle(q: Req): Resp = when ("${q.method} ${q.path}") {
        "GET /host" -> Resp.json(200, JSONObject().put("appver", appver).put("serial", serial).put("model", model))
        "GET /identity" -> if (chipId == null) Resp.text(404, "")
            else Resp.json(200, JSONObject().put("chip_id", chipId).put("bt_name", btName))
        "POST /x.cgi" -> { commands.add(q.text); run(q.text) }
        "GET /dhu.txt" -> if (shimRealMake == null) Resp.text(404, "")
            else Resp.text(200, "shim: active\nshim: make was $shimRealMake, sent Google\nSSL hooked @7f3a21\n")
        "GET /log.txt", "GET /log" -> Resp.text(200, log())
        "GET /settings" -> Resp.json(200, JSONObject(settings as Map<*, *>))
        "POST /settings" -> {
            val o = q.json ?: return Resp.text(400, "")
            o.keys().forEach { if (it in DEFAULTS) settings[it] = o.getInt(it) }
            Resp.json(200, JSONObject(settings as Map<*, *>))
        }
        "POST /settings/reset" -> { settings.putAll(DEFAULTS); Resp.json(200, JSONObject(settings as Map<*, *>)) }
        "POST /upload" -> upload(q.body)
        "GET /update_state" -> if (silent) Resp.text(503, "") else Resp.text(200, poll().toString())
        else -> Resp.text(404, "")
    }

    private fun run(cmd: String): Resp {
        when {
            cmd.trim() == "reboot" -> reboots++
            "mode_switch.sh" in cmd -> mode = Regex("""mode_switch\.sh"?\s+(\w+)""").findAll(cmd).last().groupValues[1]
        }
        return Resp.text(200, "")
    }

    private fun upload(image: ByteArray): Resp {
        val text = String(image, 0, minOf(image.size, 256), Charsets.ISO_8859_1)
        if (!text.startsWith("TORVITRO-FW\n")) return Resp.json(200, JSONObject().put("ok", false).put("detail", "not a firmware image"))
        val header = text.substringBefore("\n\n").lines().drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
        if (header["model"] != model) return Resp.json(200, JSONObject().put("ok", false).put("detail", "image is for ${header["model"]}"))
        pending = header
        updateState = 0
        return Resp.json(200, JSONObject().put("ok", true))
    }

    /** Each poll moves the install one state on; at 3 the new firmware runs. */
    private fun poll(): Int {
        val p = pending ?: return updateState
        updateState++
        failCode?.takeIf { updateState == 3 }?.let { pending = null; updateState = it; return it }
        if (updateState == 3) {
            appver = p.getValue("version"); mode = p.getValue("channel"); pending = null
        }
        return updateState
    }

    private fun log(): String {
        val (make, hu, year, proto, res) = headUnit
        val shownMake = if (shimRealMake != null) "Google" else make
        return "[boot] appver=$appver\n[aa] usb accessory attached\n" +
            "[aa] HeadUnit make=$shownMake; model=$hu; year=$year; protocol=$proto; resolution=$res\n" +
            (if (shimRealMake != null) "shim: active\nshim: make was $shimRealMake, sent Google\n" else "") +
            "[aa] video focus gained\n"
    }

    companion object {
        val DEFAULTS = mapOf("wifi" to 0, "conn" to 1, "func" to 0, "aud" to 1, "vid" to 1, "gps" to 1)
    }
}
