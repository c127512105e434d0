/*
 * Builds the list of installable apps, and the data for showing them, either from a backend JSON
 * endpoint or from a fixed in-code sample. load() fetches the catalog on the IO dispatcher and
 * hands the body to parse(). It falls back to sample() whenever the URL is blank or the request,
 * status, body or parsing fails. The UI-side helpers map service ids to localized strings and to
 * dependency ids, using immutable maps shared across the object.
 */
package com.torvitro.auto.store

import android.content.Context
import android.os.Build
import android.util.Log
import com.torvitro.auto.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * App catalog: fetched from the backend, with a built-in sample as fallback.
 */
object AppCatalog {
    private const val TAG = "AppCatalog"

    // Backend catalog endpoint; the built-in sample is used when it is blank or the fetch fails.
    internal val CATALOG_URL = com.torvitro.auto.BuildConfig.AUTO_STORE_CATALOG_URL

    // serviceId -> ids of the apps it depends on.
    private val DEPENDENCIES = mapOf(
        "netflix" to listOf("drmpoc"),
        "tving" to listOf("drmpoc"),
        "coupang" to listOf("drmpoc"),
        "wavve" to listOf("drmpoc"),
        "disney" to listOf("drmpoc"),
        "watcha" to listOf("drmpoc"),
    )

    /**
     * Ids with no entry get an empty list rather than null. For example, "tube" gives [] and
     * "netflix" gives ["drmpoc"].
     */
    fun dependenciesOf(id: String): List<String> = DEPENDENCIES[id].orEmpty()

    // serviceId -> localized display strings; ids not in the map fall back to the backend `name`/`desc`.
    private val NAME_RES = mapOf(
        "tube" to R.string.svc_tube,
        "netflix" to R.string.svc_netflix,
        "tving" to R.string.svc_tving,
        "coupang" to R.string.svc_coupang,
        "wavve" to R.string.svc_wavve,
        "disney" to R.string.svc_disney,
        "watcha" to R.string.svc_watcha,
        "chzzk" to R.string.svc_chzzk,
        "soop" to R.string.svc_soop,
        "twitch" to R.string.svc_twitch,
        "kakaotv" to R.string.svc_kakaotv,
        "navernow" to R.string.svc_navernow,
        "drmpoc" to R.string.svc_drmpoc,
    )
    /**
     * Unlike NAME_RES, this map has no "drmpoc" entry, so that item's description always comes
     * from its own desc field.
     */
    private val DESC_RES = mapOf(
        "tube" to R.string.svc_tube_desc,
        "netflix" to R.string.svc_netflix_desc,
        "tving" to R.string.svc_tving_desc,
        "coupang" to R.string.svc_coupang_desc,
        "wavve" to R.string.svc_wavve_desc,
        "disney" to R.string.svc_disney_desc,
        "watcha" to R.string.svc_watcha_desc,
        "chzzk" to R.string.svc_chzzk_desc,
        "soop" to R.string.svc_soop_desc,
        "twitch" to R.string.svc_twitch_desc,
        "kakaotv" to R.string.svc_kakaotv_desc,
        "navernow" to R.string.svc_navernow_desc,
    )

    /** Localized title: known id → string resource, else the backend `name`. */
    fun displayName(ctx: Context, item: AppItem): String =
        NAME_RES[item.id]?.let { ctx.getString(it) } ?: item.name

    /**
     * Uses the same lookup-then-fallback as displayName, but over DESC_RES.
     */
    fun displayDesc(ctx: Context, item: AppItem): String =
        DESC_RES[item.id]?.let { ctx.getString(it) } ?: item.desc

    /**
     * Scans every dependency list, so "drmpoc" gives true and "netflix" gives false. Cost grows
     * with the number of services in DEPENDENCIES.
     */
    fun isDependency(id: String): Boolean = DEPENDENCIES.values.any { id in it }

    /**
     * SUPPORTED_ABIS lists the device's ABIs in preference order, so the first one is the
     * preferred ABI. "arm64-v8a" is used only if the array is empty.
     */
    internal fun abi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"

    /**
     * Runs on Dispatchers.IO because execute() below blocks the thread. The sample is returned
     * when the URL is blank, on a non-2xx status, on a null body, or on any exception thrown while
     * fetching or parsing.
     */
    suspend fun load(): List<AppItem> = withContext(Dispatchers.IO) {
        if (CATALOG_URL.isBlank()) return@withContext sample()
        try {
            // Keeps any query string the URL already has. For example, ".../catalog" becomes
            // ".../catalog?abi=arm64-v8a&_=…", while ".../catalog?v=1" becomes
            // ".../catalog?v=1&abi=…".
            val sep = if (CATALOG_URL.contains('?')) "&" else "?"
            // The millisecond timestamp makes every request URL unique, so no intermediate cache
            // can answer with an older catalog.
            val url = CATALOG_URL + sep + "abi=" + abi() + "&_=" + System.currentTimeMillis()
            // A new client is built on each call. Exceeding the 6 s connect or 15 s read timeout
            // throws, and the catch below turns that into the sample.
            val client = OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                // No HTTP cache: always fetch a fresh catalog.
                .cache(null)
                .build()
            val req = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache, no-store")
                .header("Pragma", "no-cache")
                .build()
            // use() closes the response on every path. The lambda's value becomes the result of
            // the try, and so of load().
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "catalog HTTP ${resp.code}")
                    // This return leaves only the use lambda, so the sample becomes the block's
                    // value.
                    return@use sample()
                }
                val body = resp.body?.string() ?: return@use sample()
                // If the response parses but contains no usable entries, an empty list is
                // returned, not the sample.
                val apps = parse(body)
                Log.i(TAG, "catalog ok n=${apps.size} ${apps.joinToString { it.id + ":" + it.versionCode }}")
                apps
            }
        } catch (e: Exception) {
            // Catching Exception here covers both network errors and JSON errors thrown by
            // parse().
            Log.w(TAG, "catalog fetch failed, using sample", e)
            sample()
        }
    }

    /**
     * Accepts two shapes: a bare array, or an object whose "results" array holds the entries. An
     * object without "results" yields an empty list.
     */
    internal fun parse(json: String): List<AppItem> {
        // trimStart lets a body with leading whitespace or newlines still be recognized as an
        // object.
        val arr = if (json.trimStart().startsWith("{")) {
            val obj = JSONObject(json)
            obj.optJSONArray("results") ?: JSONArray()
        } else {
            JSONArray(json)
        }
        val out = mutableListOf<AppItem>()
        for (i in 0 until arr.length()) {
            // An element that is not a JSON object throws, which discards all entries parsed so
            // far.
            val o = arr.getJSONObject(i)
            val apkUrl = o.optString("apkUrl")
            // Skip entries without a downloadable APK.
            if (apkUrl.isBlank()) continue
            // A missing "id" or "name" throws and aborts the whole parse, which load() turns into
            // the sample catalog; other fields default instead. Note that "transform" defaults to
            // true here, while the sample sets transform to false.
            out.add(
                AppItem(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    desc = o.optString("desc"),
                    category = o.optString("category"),
                    apkUrl = apkUrl,
                    sha256 = o.optString("sha256"),
                    transform = o.optBoolean("transform", true),
                    packageName = o.optString("packageName"),
                    recommended = o.optBoolean("recommended", false),
                    versionCode = o.optLong("versionCode", 0),
                )
            )
        }
        // Entries keep the backend's order, minus those skipped for a blank apkUrl.
        return out
    }

    // Fallback catalog used when the remote one is unavailable.
    internal fun sample(): List<AppItem> {
        // Every entry below passes ver explicitly, so this value is only the default of app().
        val version = 41L
        // Each sample URL is built from this base. For example, id "tube" gives
        // "<API_BASE>/api/autostore/releases/tube.apk" and the package name "com.torvitro.tube",
        // with transform set to false.
        val base = com.torvitro.auto.BuildConfig.API_BASE + "/api/autostore/releases"
        // apkUrl = where the download manager fetches the APK.
        fun app(id: String, name: String, desc: String, sha256: String, rec: Boolean = false,
                cat: String = "Media", ver: Long = version): AppItem =
            AppItem(id, name, desc, cat, "$base/$id.apk", sha256, false, "com.torvitro.$id", rec, ver)

        // Thirteen entries in display order. Only tube, netflix, tving and chzzk are marked
        // recommended. drmpoc is the single "System" item, at version 12; all the others are
        // "Media" at version 41.
        return listOf(
            app("tube", "\ud29c\ube0c", "Watch YouTube on Android Auto.",
                "1ce679fd1c5aada9791d4451c26478ff7ae8d6236c2f1d5692e48a2c57aae63e", rec = true, ver = 41),
            app("netflix", "\ub137\ud50c\ub9ad\uc2a4", "Netflix on the car screen.",
                "2ffffcdc1250b94dcc9c4eb01bb0d417b84144db37f623d13af756e178c5e876", rec = true, ver = 41),
            app("tving", "\ud2f0\ube59", "TVING on the car screen.",
                "38951f98d0b741396ae4d0b0b102901dea8b9903d7af0dd0561646c1591d753e", rec = true, ver = 41),
            app("coupang", "\ucfe0\ud321\ud50c\ub808\uc774", "Coupang Play on the car screen.",
                "f66e50371736043453e955b4f9fa7024ca1faded8e66eb87bd55fd81a3092e13", ver = 41),
            app("wavve", "\uc6e8\uc774\ube0c", "Wavve on the car screen.",
                "3ed1fb181d28dd02ff132809e8c9b0fcb9a7b10b930164c01c896cb81b7883c7", ver = 41),
            app("disney", "\ub514\uc988\ub2c8+", "Disney+ on the car screen.",
                "98d66ff041d5f733c2b4d95dca4f81f9d69cf4e0722ec8e3a976a78d1381bc8c", ver = 41),
            app("watcha", "\uc653\ucc60", "Watcha on the car screen.",
                "7cf26e2c9c5abed75442d396d9b518c958f22e7667bfba331519065dd1d7e745", ver = 41),
            // Shared DRM engine the DRM services depend on.
            app("drmpoc", "DRM \uc5d4\uc9c4", "Shared playback engine for DRM services.",
                "1ac42b2ec8d3e2903ee18111d63aa66920fab26be5a3ad0287bf7cf4b53d8a12", cat = "System", ver = 12),
            // Live streaming
            app("chzzk", "\uce58\uc9c0\uc9c1", "CHZZK live streaming.",
                "8137b4caf6f2a64e010f265bb740b991baf78871d58757a54d7dc677463ac290", rec = true, ver = 41),
            app("soop", "\uc232", "SOOP (AfreecaTV) live streaming.",
                "40c1916c1b2516f832fa9b913b47976912ebaa5924fdfce324d3d2d16fed75f3", ver = 41),
            app("twitch", "\ud2b8\uc704\uce58", "Twitch live streaming.",
                "c056546f66c4d7580455e139a5c189fab059936fae8f0599c3233881935e1677", ver = 41),
            app("kakaotv", "\uce74\uce74\uc624TV", "KakaoTV video & live.",
                "94961d0b24dc84212bf619906aa49d91e44424a504e05f95230d4df54bf72884", ver = 41),
            app("navernow", "\ub124\uc774\ubc84 NOW", "NAVER NOW & sports live.",
                "02db5ed534bf8ab9a4bd065f4ebcda24aa7d6c6c40c4e6a4afacd34442073651", ver = 41),
        )
    }
}
