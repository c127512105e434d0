/*
 * STAND-IN of the app's backend server, for runs and tests on 127.0.0.1: accounts and tokens,
 * dongle registration and eligibility, consents, telemetry, the store's catalog and APKs, and the
 * firmware releases with their images. It keeps its state in memory; its data (eligible models,
 * firmware releases, store apps) comes from stubs/backend-data.json. The APKs are small real ones,
 * built with aapt and signed on first use.
 */
package com.torvitro.stubs

import com.android.apksig.ApkSigner
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

class Backend(val port: Int, dataFile: File = File("stubs/backend-data.json"), private val apkDir: File = File("target/stub-apks")) {
    val base = "http://127.0.0.1:$port"
    private val data = JSONObject(dataFile.readText())

    class User(val email: String, val password: String?, val phone: String?)
    class Dongle(val id: Int, val serial: String, val owner: String, var model: String?, var appver: String?)

    val users = HashMap<String, User>()
    private val access = HashMap<String, String>()     // token -> email
    private val refresh = HashMap<String, String>()
    private val social = HashMap<String, String>()     // provider:token -> email
    val dongles = HashMap<String, Dongle>()            // serial -> dongle
    val consents = CopyOnWriteArrayList<JSONObject>()
    val telemetry = CopyOnWriteArrayList<JSONObject>()

    private lateinit var server: com.sun.net.httpserver.HttpServer

    fun stop() = server.stop(0)

    /** Makes every access token issued so far unknown, as when they expire. */
    @Synchronized fun expireAccessTokens() = access.clear()

    private fun tokens(email: String): JSONObject {
        val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        access[a] = email; refresh[r] = email
        return JSONObject().put("access", a).put("refresh", r)
    }

    private fun handle(q: Req): Resp {
        if (q.method == "GET") return get(q)
        val body = q.json ?: return Resp.detail(400, "JSON body required.")
        if (q.path.startsWith("/api/auth/me/")) {
            val user = q.headers["authorization"]?.removePrefix("Bearer ")?.let { access[it] }
                ?: return Resp.detail(401, "Authentication credentials were not provided or are invalid.")
            return me(q.path.removePrefix("/api/auth/me/"), body, user)
        }
        return when (q.path) {
            "/api/auth/register/" -> {
                val email = body.optString("email").trim().lowercase()
                val password = body.optString("password")
                when {
                    !EMAIL.matches(email) -> Resp.json(400, JSONObject().put("email", JSONArray().put("Enter a valid email address.")))
                    password.length < 8 -> Resp.detail(400, "비밀번호는 8자 이상이어야 합니다.")
                    email in users -> Resp.detail(400, "이미 가입된 이메일입니다.")
                    else -> {
                        users[email] = User(email, password, body.optString("phone").ifBlank { null })
                        Resp.json(201, JSONObject().put("user", JSONObject().put("email", email)).put("tokens", tokens(email)))
                    }
                }
            }
            "/api/auth/login/" -> {
                val email = body.optString("email").trim().lowercase()
                val user = users[email]
                if (user?.password == null || user.password != body.optString("password"))
                    Resp.detail(401, "이메일 또는 비밀번호가 올바르지 않습니다.")
                else Resp.json(200, tokens(email))
            }
            "/api/auth/social/" -> {
                val provider = body.optString("provider")
                val token = body.optString("access_token").ifBlank { body.optString("id_token") }
                if (provider.isBlank() || token.isBlank()) return Resp.detail(400, "provider and a token are required.")
                // A plain sign-in provider: each provider token stands for one user of that provider.
                val email = social.getOrPut("$provider:$token") { "$provider-${sha256(token.toByteArray()).take(12)}@social.example" }
                users.getOrPut(email) { User(email, null, null) }
                Resp.json(200, JSONObject().put("user", JSONObject().put("email", email)).put("tokens", tokens(email)))
            }
            "/api/auth/token/refresh/" -> {
                val email = refresh[body.optString("refresh")] ?: return Resp.detail(401, "Token is invalid or expired.")
                val a = UUID.randomUUID().toString()
                access[a] = email
                Resp.json(200, JSONObject().put("access", a))
            }
            "/api/telemetry/logs/" -> {
                if (body.optString("level").isBlank() || body.optString("package_name").isBlank())
                    return Resp.detail(400, "level and package_name are required.")
                telemetry.add(body)
                Resp.json(201, JSONObject().put("id", telemetry.size))
            }
            else -> Resp.detail(404, "Not found.")
        }
    }

    private fun me(path: String, body: JSONObject, user: String): Resp {
        val serial = body.optString("serial").trim()
        return when (path) {
            "dongles/" -> {
                if (!SERIAL.matches(serial)) return Resp.json(400, JSONObject().put("serial", JSONArray().put("올바른 시리얼이 아닙니다.")))
                val existing = dongles[serial]
                if (existing != null && existing.owner != user)
                    return Resp.json(400, JSONObject().put("serial", JSONArray().put("다른 계정에 등록된 기기입니다.")))
                val d = existing ?: Dongle(dongles.size + 1, serial, user, null, null).also { dongles[serial] = it }
                body.optString("hardware_model").ifBlank { null }?.let { d.model = it }
                body.optString("appver").ifBlank { null }?.let { d.appver = it }
                Resp.json(if (existing == null) 201 else 200, JSONObject().put("id", d.id).put("serial", serial))
            }
            "dongles/verify/" -> {
                val d = dongles[serial]?.takeIf { it.owner == user } ?: return Resp.detail(404, "등록되지 않은 기기입니다.")
                val eligible = (0 until data.getJSONArray("eligible_models").length())
                    .any { data.getJSONArray("eligible_models").getString(it) == d.model }
                Resp.json(200, JSONObject().put("serial", serial).put("eligible", eligible))
            }
            "video-mode/consent/", "cellular-download/consent/" -> {
                if (!body.optBoolean("agreed") || body.optString("consent_version").isBlank())
                    return Resp.detail(400, "동의가 필요합니다.")
                if (body.has("dongle") && dongles.values.none { it.id == body.optInt("dongle") && it.owner == user })
                    return Resp.detail(400, "등록되지 않은 기기입니다.")
                consents.add(JSONObject(body.toString()).put("user", user).put("kind", path.substringBefore('/')))
                Resp.json(201, JSONObject().put("id", consents.size))
            }
            else -> Resp.detail(404, "Not found.")
        }
    }

    private fun get(q: Req): Resp = when {
        q.path == "/api/autostore/apps/" -> {
            val abi = q.query["abi"].orEmpty()
            val out = JSONArray()
            for (app in objects("apps")) {
                val abis = app.getJSONArray("abis").let { a -> (0 until a.length()).map { a.getString(it) } }
                if ("all" !in abis && abi !in abis) continue
                val id = app.getString("id")
                out.put(JSONObject(app.toString()).apply { remove("abis") }
                    .put("packageName", "com.torvitro.$id")
                    .put("apkUrl", "$base/api/autostore/releases/$id.apk")
                    .put("sha256", sha256(apk(app).readBytes())))
            }
            Resp.json(200, JSONObject().put("results", out))
        }
        q.path.startsWith("/api/autostore/releases/") -> {
            val id = q.path.substringAfterLast('/').removeSuffix(".apk")
            objects("apps").firstOrNull { it.getString("id") == id }?.let { Resp.bytes(apk(it).readBytes()) }
                ?: Resp.detail(404, "Not found.")
        }
        q.path == "/api/firmware/latest/" -> {
            val newest = objects("firmware")
                .filter { it.getString("model") == q.query["model"] && it.getString("channel") == q.query["channel"] }
                .maxWithOrNull { a, b -> compareVersions(a.getString("version"), b.getString("version")) }
            if (newest == null) Resp.detail(404, "No release for this model and channel.")
            else Resp.json(200, JSONObject().put("version", newest.getString("version"))
                .put("notes", newest.optString("notes"))
                .put("url", "$base/api/firmware/images/${newest.getString("model")}_${newest.getString("channel")}_${newest.getString("version")}.img"))
        }
        q.path.startsWith("/api/firmware/images/") -> {
            val (model, channel, version) = q.path.substringAfterLast('/').removeSuffix(".img").split('_', limit = 3)
            if (objects("firmware").none { it.getString("model") == model && it.getString("channel") == channel && it.getString("version") == version })
                Resp.detail(404, "Not found.")
            else Resp.bytes(firmwareImage(model, channel, version))
        }
        else -> Resp.detail(404, "Not found.")
    }

    private fun objects(key: String): List<JSONObject> =
        data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** A small real APK of the app: a launcher activity and no code, signed with this stand-in's key. */
    private fun apk(app: JSONObject): File {
        val id = app.getString("id")
        val out = File(apkDir, "$id-${app.getInt("versionCode")}.apk")
        if (out.exists()) return out
        apkDir.mkdirs()
        val work = File(apkDir, "$id-src").apply { mkdirs() }
        File(work, "AndroidManifest.xml").writeText("""
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.torvitro.$id"
                android:versionCode="${app.getInt("versionCode")}" android:versionName="${app.getInt("versionCode")}.0">
              <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/>
              <application android:label="${app.getString("name")}" android:hasCode="false">
                <activity android:name=".MainActivity" android:exported="true">
                  <intent-filter><action android:name="android.intent.action.MAIN"/>
                    <category android:name="android.intent.category.LAUNCHER"/></intent-filter>
                </activity>
              </application>
            </manifest>""".trimIndent())
        val unsigned = File(work, "unsigned.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", File(work, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
            .redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "aapt failed: $log" }
        val tmp = File(apkDir, "$id.tmp")
        ApkSigner.Builder(listOf(signer)).setInputApk(unsigned).setOutputApk(tmp).build().sign()
        tmp.renameTo(out)
        return out
    }

    private val signer by lazy {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=Backend stand-in")
        val cert = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L * 3650),
                name, pair.public).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private)))
        ApkSigner.SignerConfig.Builder("stand-in", pair.private, listOf(cert)).build()
    }

    init {
        objects("apps").forEach { apk(it) }     // built before the first request, not during it
        server = serve(port) { synchronized(this) { handle(it) } }
    }

    companion object {
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
        private val SERIAL = Regex("""[A-Za-z0-9][A-Za-z0-9:_-]{3,63}""")

        fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d
            }
            return 0
        }

        /** A firmware image: a header the box reads (model, channel, version), then its body. */
        fun firmwareImage(model: String, channel: String, version: String): ByteArray {
            val header = "TORVITRO-FW\nmodel=$model\nchannel=$channel\nversion=$version\n\n".toByteArray()
            return header + ByteArray(64 * 1024) { (it * 31 + version.hashCode()).toByte() }
        }
    }
}
