/*
 * Client for the account backend: each public call builds a JSON body and sends it through
 * postJson, which returns the parsed reply or throws ApiException, and runCatching turns that into
 * a Result. AccountStore is the shared token state. The login, register and social calls write
 * tokens into it, execute reads the access token from it, and refreshAccess reads the refresh
 * token and writes a new access token. Authed calls depend on one of the login paths having stored
 * tokens first. logout only clears the store.
 */
package com.torvitro.auto.account

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Thin OkHttp client for the account backend.
 *
 * Requests are blocking; postJson moves them onto Dispatchers.IO.
 * Token refresh is handled inline: on 401 we call /api/auth/token/refresh/
 * once, update the store, and retry the original request once. A second 401
 * surfaces to the caller.
 */
class BackendClient(
    private val store: AccountStore,
    private val base: String = com.torvitro.auto.BuildConfig.API_BASE.trimEnd('/'),
) {
    private val TAG = "BackendClient"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves every request, including refresh calls. With a refresh and a retry, a
     * single postJson can wait through up to three calls' worth of these timeouts.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // ── auth bootstrap ───────────────────────────────────────────────────

    suspend fun login(email: String, password: String): Result<Unit> = runCatching {
        val body = JSONObject().put("email", email).put("password", password)
        val resp = postJson("/api/auth/login/", body, authed = false)
        // optString yields "" for a missing key, so a reply without tokens saves empty strings
        // rather than null.
        store.saveTokens(resp.optString("access"), resp.optString("refresh"), email)
    }

    suspend fun register(
        email: String,
        username: String,
        password: String,
        phone: String? = null,
    ): Result<Unit> = runCatching {
        val body = JSONObject()
            .put("email", email)
            .put("username", username)
            .put("password", password)
        // A null or blank phone is left out of the body entirely rather than sent empty.
        if (!phone.isNullOrBlank()) body.put("phone", phone)
        val resp = postJson("/api/auth/register/", body, authed = false)
        val tokens = resp.optJSONObject("tokens")
        // Here the tokens are nested under "tokens". If that object is absent, null is passed for
        // both tokens.
        store.saveTokens(tokens?.optString("access"), tokens?.optString("refresh"), email)
    }

    suspend fun socialLogin(
        provider: String,
        accessToken: String? = null,
        idToken: String? = null,
    ): Result<Unit> = runCatching {
        val body = JSONObject().put("provider", provider)
        if (!accessToken.isNullOrBlank()) body.put("access_token", accessToken)
        if (!idToken.isNullOrBlank()) body.put("id_token", idToken)
        val resp = postJson("/api/auth/social/", body, authed = false)
        val tokens = resp.optJSONObject("tokens")
        val user = resp.optJSONObject("user")
        // The email comes from the reply's user object, since this call has no email input. It is
        // null when "user" is missing.
        store.saveTokens(tokens?.optString("access"), tokens?.optString("refresh"), user?.optString("email"))
    }

    /**
     * Clears the stored tokens locally and sends no request to the backend.
     */
    fun logout() {
        store.clear()
    }

    // ── dongle registry ──────────────────────────────────────────────────

    suspend fun registerDongle(
        serial: String,
        name: String? = null,
        hardwareModel: String? = null,
        appver: String? = null,
    ): Result<JSONObject> = runCatching {
        val body = JSONObject().put("serial", serial)
        if (!name.isNullOrBlank()) body.put("name", name)
        if (!hardwareModel.isNullOrBlank()) body.put("hardware_model", hardwareModel)
        if (!appver.isNullOrBlank()) body.put("appver", appver)
        // Returns the server's reply object for the dongle as is.
        postJson("/api/auth/me/dongles/", body, authed = true)
    }

    suspend fun verifyDongle(serial: String, appver: String? = null): Result<Boolean> = runCatching {
        val body = JSONObject().put("serial", serial)
        if (!appver.isNullOrBlank()) body.put("appver", appver)
        val resp = postJson("/api/auth/me/dongles/verify/", body, authed = true)
        // If "eligible" is missing or not boolean, the result is false, so a 2xx reply without it
        // reads as not eligible.
        resp.optBoolean("eligible", false)
    }

    // ── consent ─────────────────────────────────────────────────────

    /**
     * POST /api/auth/me/video-mode/consent/ — records the user's agreement
     * to video mode, optionally tied to a dongle.
     */
    suspend fun recordVideoModeConsent(
        consentVersion: String,
        appVersion: String,
        appBuild: Int,
        dongleId: Int? = null,
    ): Result<Unit> = runCatching {
        val body = JSONObject()
            .put("agreed", true)
            .put("consent_version", consentVersion)
            .put("app_version", appVersion)
            .put("app_build", appBuild)
        // The dongle field is sent only when an id is given.
        if (dongleId != null) body.put("dongle", dongleId)
        postJson("/api/auth/me/video-mode/consent/", body, authed = true)
        // The reply is discarded. Failure still reaches the caller as a failed Result through the
        // ApiException.
        Unit
    }

    /**
     * POST /api/auth/me/cellular-download/consent/ — records the user's
     * agreement to downloads over cellular.
     */
    suspend fun recordCellularDownloadConsent(
        consentVersion: String,
        appVersion: String,
        appBuild: Int,
    ): Result<Unit> = runCatching {
        val body = JSONObject()
            .put("agreed", true)
            .put("consent_version", consentVersion)
            .put("app_version", appVersion)
            .put("app_build", appBuild)
        postJson("/api/auth/me/cellular-download/consent/", body, authed = true)
        Unit
    }

    // ── plumbing ─────────────────────────────────────────────────────────

    class ApiException(val code: Int, val detail: String) : Exception("HTTP $code: $detail")

    private suspend fun postJson(
        path: String,
        body: JSONObject,
        authed: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        /**
         * Declared with var so a retry can replace both the code and the text.
         */
        var (code, text) = execute(path, body, authed)
        /**
         * Only authed calls refresh, so a 401 from login or register is thrown directly. If the
         * refresh fails, the original 401 is what gets thrown.
         */
        if (authed && code == 401 && refreshAccess()) {
            val r = execute(path, body, authed = true)
            code = r.first; text = r.second
        }
        /**
         * Any 2xx passes, for example 201 or 204.
         */
        if (code !in 200..299) {
            throw ApiException(code, detailOf(text))
        }
        /**
         * A blank 2xx body becomes an empty object. A non-JSON body throws here and surfaces as a
         * failed Result.
         */
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun execute(path: String, body: JSONObject, authed: Boolean): Pair<Int, String> {
        val req = Request.Builder()
            .url(base + path)
            .post(body.toString().toRequestBody(JSON))
        if (authed) {
            // With no stored access token, the request goes out without the header. The resulting
            // 401 then triggers a refresh.
            store.getAccess()?.let { req.header("Authorization", "Bearer $it") }
        }
        // use closes the response after the body is read into a string.
        http.newCall(req.build()).execute().use { resp ->
            return resp.code to (resp.body?.string() ?: "")
        }
    }

    private fun refreshAccess(): Boolean {
        // Without a refresh token, the refresh fails without any network call.
        val r = store.getRefresh() ?: return false
        return try {
            val req = Request.Builder()
                .url(base + "/api/auth/token/refresh/")
                .post(JSONObject().put("refresh", r).toString().toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp ->
                if (resp.code !in 200..299) return false
                // A null body is parsed as "{}", which gives a blank access token and so a failed
                // refresh.
                val new = JSONObject(resp.body?.string() ?: "{}").optString("access")
                if (new.isBlank()) return false
                store.setAccess(new)
                true
            }
        } catch (e: Exception) {
            // Network and parse errors are logged and count as a failed refresh, never thrown.
            Log.w(TAG, "refreshAccess failed", e); false
        }
    }

    private fun detailOf(text: String): String {
        if (text.isBlank()) return ""
        return try {
            val o = JSONObject(text)
            // The message is chosen by checking keys in this order. For example,
            // {"serial":["taken"]} gives "taken", and non-JSON or any other shape gives the raw
            // text cut to 200 characters.
            when {
                o.has("detail") -> o.getString("detail")
                o.has("serial") -> o.getJSONArray("serial").optString(0)
                else -> text.take(200)
            }
        } catch (_: Exception) { text.take(200) }
    }
}
