/*
 * Keeps one global car video delay in private shared preferences and sends it by broadcast to a
 * fixed list of receiver packages. set clamps the value and stores it, then push reads the stored
 * value back and sends it.
 */
package com.torvitro.auto.remote

import android.content.Context
import android.content.Intent

/**
 * 차량 영상 지연(ms)을 저장하고 수신기 앱들에 브로드캐스트로 알린다.
 */
object CarSync {

    private const val PREFS = "kbl_sync"
    private const val KEY = "car_vdelay_global_ms"
    private const val ACTION = "com.torvitro.SET_CAR_AV_DELAY"
    private const val EXTRA_MS = "ms"

    const val DEFAULT_MS = 90
    const val MAX_MS = 400

    // 지연값을 받을 수신기 패키지.
    private val TARGETS = listOf(
        "com.torvitro.tube",
        "com.torvitro.chzzk",
        "com.torvitro.soop",
        "com.torvitro.twitch",
        "com.torvitro.kakaotv",
        "com.torvitro.navernow",
        "com.torvitro.netflix",
        "com.torvitro.disney",
        "com.torvitro.coupang",
        "com.torvitro.tving",
        "com.torvitro.wavve",
        "com.torvitro.watcha",
    )

    /**
     * Returns 90 when nothing has been stored yet.
     */
    fun get(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, DEFAULT_MS)

    fun set(ctx: Context, ms: Int) {
        // For example, -20 becomes 0 and 500 becomes 400.
        val clamped = ms.coerceIn(0, MAX_MS)
        // apply updates the in-memory preferences at once, so the get inside push already sees the
        // new value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, clamped).apply()
        push(ctx)
    }

    /** 현재 저장값을 알려진 수신기들로 푸시. */
    fun push(ctx: Context) {
        val ms = get(ctx)
        for (pkg in TARGETS) {
            // setPackage limits each broadcast to one receiver. A failure for one package does not
            // stop the others.
            runCatching {
                ctx.sendBroadcast(Intent(ACTION).setPackage(pkg).putExtra(EXTRA_MS, ms))
            }
        }
    }
}
