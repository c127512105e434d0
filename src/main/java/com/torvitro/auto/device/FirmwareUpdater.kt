package com.torvitro.auto.device

import android.content.Context
import android.net.Network
import android.util.Log
import kotlinx.coroutines.delay

/** 동글 펌웨어 OTA 오케스트레이션 — 확인·다운로드·업로드·설치 대기. */
class FirmwareUpdater(private val context: Context) {

    private val TAG = "FirmwareUpdater"

    enum class Phase { CONNECT, DOWNLOAD, UPLOAD, INSTALL }

    @Volatile var connecting = false
        private set

    private var net: TorvitroNetwork? = null
    private var device: Network? = null
    private var internet: Network? = null
    private var client: TorvitroClient? = null

    fun hasLink(): Boolean = client != null
    fun linkedClient(): TorvitroClient? = client

    sealed class Step {
        data class Progress(val percent: Int, val phase: Phase, val arg: Int = 0) : Step()
        data class Done(val version: String) : Step()
        data class UpToDate(val version: String) : Step()
        object NoBuild : Step()                       // 요청한 모드용 빌드 없음
        object NotReachable : Step()
        // 설치 완료를 끝까지 확인하지 못했다(응답 없음·시간 초과) — 다시 확인 필요.
        data class NeedsRecheck(val version: String) : Step()
        data class Failed(val reason: String) : Step()
    }

    sealed class Check {
        data class Available(val current: String, val newVersion: String, val url: String, val notes: String?) : Check()
        data class UpToDate(val version: String) : Check()
        object NotReachable : Check()
        data class Error(val reason: String) : Check()
    }

    private sealed class FlashResult {
        object DONE : FlashResult()
        data class FAILED(val code: Int) : FlashResult()
        object REBOOTED : FlashResult()
    }

    /** 링크 확보 — 없으면 새로 동글 AP 에 연결한다. */
    private suspend fun ensureConnected(apSsid: String, apPass: String): TorvitroClient? {
        // An existing link is reused, so repeated check calls do not reconnect.
        client?.let { return it }
        val network = TorvitroNetwork(context)
        net = network
        internet = network.requestInternet()
        connecting = true
        // The finally clears the flag even when connecting throws.
        val dev = try { network.connectDongleAp(apSsid, apPass, prefix = true) } finally { connecting = false }
        // Releases the internet request made above so a failed attempt leaves nothing held.
        if (dev == null) { close(); return null }
        device = dev
        return TorvitroClient(device = dev, internet = internet).also { client = it }
    }

    fun close() {
        net?.release()
        net = null; device = null; internet = null; client = null
    }

    /** 업데이트만 확인 — 패널용. 최초 호출 시 동글에 붙는다(성공 시 링크는 유지). */
    suspend fun check(apSsid: String, apPass: String = "88888888"): Check = try {
        val c = ensureConnected(apSsid, apPass)
        if (c == null) { close(); Check.NotReachable }
        else c.host()?.let { st ->
            DonglePairing.markPaired(context) // /host 응답 = 동글에 붙었다 → 확정.
            val u = c.checkUpdate(st)
            if (u == null) Check.UpToDate(st.appver)
            else Check.Available(st.appver, u.newVersion, u.url, u.notes)
        } ?: run { close(); Check.NotReachable }
    } catch (e: Exception) {
        Log.e(TAG, "check failed", e)
        close()
        Check.Error(e.message ?: "오류")
    }

    /**
     * UI 트리거용. info 가 주어지면 확인을 건너뛰고 바로 설치, 없으면 /host 로 확인 후 새 버전이 있을 때만 설치.
     * 끝나면 링크를 닫는다.
     */
    suspend fun run(apSsid: String, apPass: String = "88888888", info: TorvitroClient.UpdateInfo? = null, onStep: (Step) -> Unit) {
        try {
            onStep(Step.Progress(0, Phase.CONNECT))
            val c = ensureConnected(apSsid, apPass) ?: return onStep(Step.NotReachable)
            // A supplied info skips /host, so no UpToDate or NotReachable check happens here.
            val u = info ?: (c.host()?.let { st ->
                c.checkUpdate(st) ?: return onStep(Step.UpToDate(st.appver))
            } ?: return onStep(Step.NotReachable))
            flashImage(c, u, onStep)
        } catch (e: Exception) {
            Log.e(TAG, "update run failed", e)
            onStep(Step.Failed(e.message ?: "알 수 없는 오류"))
        } finally { close() }
    }

    /**
     * 모드 전환. 해당 모드의 최신 빌드가 현재 버전과 다르면 설치한다. 채널이 없으면 NoBuild.
     * 끝나면 링크를 닫는다.
     */
    suspend fun switchMode(mode: String, apSsid: String, apPass: String = "88888888", onStep: (Step) -> Unit) {
        try {
            onStep(Step.Progress(0, Phase.CONNECT))
            val c = ensureConnected(apSsid, apPass) ?: return onStep(Step.NotReachable)
            val st = c.host() ?: return onStep(Step.NotReachable)
            val info = c.latestForMode(st, mode) ?: return onStep(Step.NoBuild) // 채널 없음 — 설치할 게 없음
            // Only inequality is checked, so any differing version for the mode is installed.
            if (info.newVersion != st.appver) flashImage(c, info, onStep)
            else onStep(Step.UpToDate(st.appver)) // 이미 해당 모드 빌드 — 설치할 게 없음
        } catch (e: Exception) {
            Log.e(TAG, "switchMode failed", e)
            onStep(Step.Failed(e.message ?: "알 수 없는 오류"))
        } finally { close() }
    }

    /** download→upload→설치 대기. 설치 완료가 확인되면 재부팅을 요청한다. */
    private suspend fun flashImage(c: TorvitroClient, u: TorvitroClient.UpdateInfo, onStep: (Step) -> Unit) {
        onStep(Step.Progress(0, Phase.DOWNLOAD))
        // Download percent maps onto 0–50, so p = 50 shows 25.
        val fw = c.downloadFirmware(u.url, { p -> onStep(Step.Progress(p / 2, Phase.DOWNLOAD, p)) })
            ?: return onStep(Step.Failed("download failed"))

        onStep(Step.Progress(50, Phase.UPLOAD))
        // Upload percent maps onto 50–70. For example, p = 50 gives 60. The raw percent goes in
        // arg.
        val inst = c.uploadFirmware(fw, { p -> onStep(Step.Progress(50 + p * 20 / 100, Phase.UPLOAD, p)) })
        if (!inst.ok) return onStep(Step.Failed(inst.detail))

        onStep(Step.Progress(70, Phase.INSTALL))
        val r = waitFlash(c, onTick = { p, secs -> onStep(Step.Progress(p, Phase.INSTALL, secs.toInt())) })
        when (r) {
            FlashResult.DONE -> {
                // A confirmed install still reports Done even when the reboot request throws.
                runCatching { c.xcgi("reboot") }          // 재부팅 요청 실패는 무시
                onStep(Step.Progress(100, Phase.INSTALL))
                onStep(Step.Done(u.newVersion))
            }
            FlashResult.REBOOTED -> onStep(Step.NeedsRecheck(u.newVersion))
            is FlashResult.FAILED -> onStep(Step.Failed("install code ${r.code}"))
        }
    }

    /**
     * 설치 상태를 4초 간격으로 폴링. 3 = 완료, 3 초과 = 실패 코드. 연속 8회 무응답이거나 hardCap 을 넘기면
     * 재부팅된 것으로 본다. window 는 진행률(70→97%) 추정에 쓰는 예상 설치 시간.
     */
    private suspend fun waitFlash(c: TorvitroClient, window: Long = 480_000L, hardCap: Long = 600_000L, onTick: (Int, Long) -> Unit): FlashResult {
        val start = System.currentTimeMillis()
        var misses = 0
        while (System.currentTimeMillis() - start < hardCap) {
            val state = try { c.pollUpdateState() } catch (e: Exception) { null }
            if (state == 3) return FlashResult.DONE
            // States below 3 are still in progress and keep polling.
            if (state != null && state > 3) return FlashResult.FAILED(state)
            // Any answer resets the count, so only consecutive misses count. Eight misses at a 4 s
            // interval is at least about 32 s of silence.
            misses = if (state == null) misses + 1 else 0
            // Silence is read as the dongle rebooting on its own, not as failure, so the caller
            // gets NeedsRecheck.
            if (misses >= 8) return FlashResult.REBOOTED
            val elapsed = System.currentTimeMillis() - start
            // Maps elapsed time linearly onto 70–97 over the window. For example, 240 s of 480 s
            // gives 70 + 13.5 = 83. It is capped at 97 so only a confirmed install reaches 100.
            onTick((70 + elapsed.toDouble() / window * 27).toInt().coerceAtMost(97), elapsed / 1000)
            delay(4000L)
        }
        // Running past hardCap (600 s by default) is also reported as REBOOTED, not FAILED.
        return FlashResult.REBOOTED
    }
}
