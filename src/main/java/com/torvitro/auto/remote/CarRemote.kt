/*
 * Finds installed packages that offer a remote bridge service, binds each one through an explicit
 * intent, and relays pointer, scroll and navigation input to the one package that reports itself
 * attached. Each bound service gets a Messenger in service. Attach state is learned by pinging
 * with what 8 and a per-package reply Messenger; a what 9 answer feeds setAttached, which
 * recomputes activePackage and posts onStateChanged on the main looper. start must run first to
 * capture the context. After that, poll repeats every POLL_MS to re-ping and to bind newly found
 * packages until stop unbinds and clears the state.
 */
package com.torvitro.auto.remote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet

object CarRemote {

    private const val TAG = "CarRemote"
    /**
     * Delay between poll runs, and also the delay before the first run after start.
     */
    private const val POLL_MS = 1200L

    /**
     * Captured in start; while null, installedPackages returns nothing and bindPkg does nothing.
     */
    private var appCtx: Context? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * A key here means bound or bind pending, which keeps bindPkg and poll from binding the same
     * package twice.
     */
    private val conns = HashMap<String, ServiceConnection>()    // pkg -> 연결
    internal val service = HashMap<String, Messenger>()    // pkg -> 서비스 메신저
    private val replies = HashMap<String, Messenger>()     // pkg -> 회신 메신저
    /**
     * activePackage is always derived from this set, never assigned independently except when stop
     * clears it.
     */
    private val attached = HashSet<String>()               // attach 상태인 pkg

    /** 현재 조종 대상(attach된 보여주기 앱). 없으면 null. */
    var activePackage: String? = null
        private set

    /** 보여주기 앱이 붙어 있는지. */
    val connected: Boolean get() = activePackage != null

    /** activePackage가 DRM 앱인지. */
    val isDrmActive: Boolean
        get() = activePackage?.let { it in DRM_PACKAGES } == true

    /** 연결 상태(activePackage) 변경 콜백(메인스레드에서 호출). */
    var onStateChanged: (() -> Unit)? = null

    /**
     * Makes a repeated start only refresh, and lets rebind skip re-binding after stop.
     */
    private var started = false
    private val poll = object : Runnable {
        override fun run() {
            service.keys.toList().forEach(::ping)   // 살아있는 서비스 확인(attach 상태 갱신)
            // 연결 안 된 웹캐스트 앱은 주기적으로 바인딩 시도
            installedPackages().forEach { if (it !in conns) bindPkg(it) }
            // The loop continues only by reposting itself, so removeCallbacks in stop ends it.
            main.postDelayed(this, POLL_MS)
        }
    }

    // ── 수명 ──
    fun start(context: Context) {
        appCtx = context.applicationContext
        // A second start must not post a second poll loop, which would double the ping rate.
        if (started) { refresh(); return }
        started = true
        val pkgs = installedPackages()
        Log.i(TAG, "start: discovered=$pkgs")
        pkgs.forEach { bindPkg(it) }
        main.postDelayed(poll, POLL_MS)
    }

    fun stop() {
        started = false
        main.removeCallbacks(poll)
        val ctx = appCtx
        // Unbind errors are ignored so every connection is attempted. Setting activePackage to
        // null below does not post onStateChanged.
        conns.values.forEach { runCatching { ctx?.unbindService(it) } }
        conns.clear(); service.clear(); attached.clear()
        activePackage = null
    }

    // ── 입력 ──
    fun nudge(dx: Float, dy: Float) = send(1, dx, dy)      // 포인터 이동
    fun click() = send(2)
    fun scrollStart() = send(3)
    fun scrollBy(dx: Float, dy: Float) = send(4, dx, dy)
    fun scrollEnd() = send(5)
    fun back() = send(6)
    fun reload() = send(7)

    // ── 내부 ──
    private fun send(what: Int, dx: Float = 0f, dy: Float = 0f) {
        // Input is silently dropped when nothing is attached or the attached package has no
        // messenger.
        val pkg = activePackage ?: return
        val m = service[pkg] ?: return
        val msg = Message.obtain(null, what)
        // 이동/스크롤 메시지만 변위를 싣는다
        if (what == 1 || what == 4) {
            msg.data = Bundle().apply { putFloat("dx", dx); putFloat("dy", dy) }
        }
        // A dead remote counts as detached, which may move activePackage to another attached
        // package or to null.
        try { m.send(msg) } catch (_: RemoteException) { setAttached(pkg, false) }
    }

    /** 이 기기에 설치된 웹캐스트 계열 앱 = (브리지 액션으로 리졸브되는 서비스의 패키지)
     *  ∪ (알려진 웹캐스트 패키지 중 실제 설치된 것). */
    private fun installedPackages(): List<String> {
        // Before start there is no context, so the result is an empty list.
        val pm = appCtx?.packageManager ?: return emptyList()
        val out = LinkedHashSet<String>()
        runCatching {
            // A failed query is swallowed so the known-package check below still runs.
            pm.queryIntentServices(Intent("com.torvitro.action.REMOTE_BRIDGE"), 0)
                .forEach { ri -> ri.serviceInfo?.packageName?.let(out::add) }
        }
        for (pkg in RemoteProto.WEBCAST_PACKAGES) {
            // getPackageInfo throws for a package that is not installed. The LinkedHashSet drops
            // duplicates and keeps the query results first.
            if (runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess) out.add(pkg)
        }
        return out.toList()
    }

    private fun bindPkg(pkg: String) {
        val ctx = appCtx ?: return
        if (pkg in conns) return                                  // 이미 붙음/대기
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                Log.i(TAG, "onServiceConnected $pkg binder=${binder != null}")
                // A null binder leaves no messenger, so a later ping for this package does
                // nothing.
                if (binder != null) { service[pkg] = Messenger(binder); ping(pkg) }
            }
            override fun onServiceDisconnected(name: ComponentName?) {
                Log.i(TAG, "onServiceDisconnected $pkg")
                service.remove(pkg); setAttached(pkg, false)
            }
            // 바인딩이 죽으면 연결을 새로 맺는다.
            override fun onBindingDied(name: ComponentName?) {
                Log.i(TAG, "onBindingDied $pkg -> rebind")
                rebind(pkg)
            }
            override fun onNullBinding(name: ComponentName?) {
                Log.i(TAG, "onNullBinding $pkg")
            }
        }
        // 패키지와 클래스를 지정한 명시적 의도로 바인딩.
        val intent = Intent().setClassName(pkg, "com.torvitro.webcast.RemoteBridgeService")
        val ok = runCatching { ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE) }
            .onFailure { Log.w(TAG, "bind $pkg threw: ${it.message}") }
            .getOrDefault(false)
        Log.i(TAG, "bindService $pkg -> $ok")
        // A failed bind is undone and not recorded, so the next poll tries again.
        if (ok) conns[pkg] = conn else runCatching { ctx.unbindService(conn) }
    }

    /** 기존 연결을 끊고, 시작 상태면 새로 바인딩한다. */
    internal fun rebind(pkg: String) {
        val ctx = appCtx
        service.remove(pkg)
        setAttached(pkg, false)
        // Removing the entry from conns first lets bindPkg create a fresh connection.
        conns.remove(pkg)?.let { runCatching { ctx?.unbindService(it) } }
        if (started) bindPkg(pkg)
    }

    /** attach 상태를 회신 메신저로 확인. */
    internal fun ping(pkg: String) {
        val m = service[pkg] ?: return
        // The same reply Messenger is reused for every ping to a package.
        val msg = Message.obtain(null, 8).apply { replyTo = replyFor(pkg) }
        try { m.send(msg) } catch (_: RemoteException) { setAttached(pkg, false) }
    }

    private fun replyFor(pkg: String): Messenger = replies.getOrPut(pkg) {
        Messenger(Handler(Looper.getMainLooper()) { msg ->
            // attach 상태 회신: arg1 == 1이면 붙음
            if (msg.what == 9) setAttached(pkg, msg.arg1 == 1)
            true
        })
    }

    internal fun setAttached(pkg: String, on: Boolean) {
        if (on) attached.add(pkg) else attached.remove(pkg)
        // The choice follows HashSet iteration order. Example: with {a, b} attached, detaching a
        // makes b active; an empty set gives null.
        val newActive = attached.firstOrNull()
        Log.i(TAG, "setAttached $pkg=$on -> active=$newActive attached=$attached")
        if (newActive != activePackage) {
            activePackage = newActive
            // Posted, so the callback runs on the main thread after this call returns, and only
            // when the active package really changes.
            main.post { onStateChanged?.invoke() }
        }
    }

    private fun refresh() {
        // 새로 설치된 보여주기 앱 합류 + 기존 세션 재확인
        installedPackages().forEach { if (it !in conns) bindPkg(it) }
        // The keys are copied because a ping failure can change service indirectly.
        service.keys.toList().forEach(::ping)
    }

    /** DRM 보여주기 앱 패키지. */
    private val DRM_PACKAGES: Set<String> =
        listOf("netflix", "disney", "coupang", "tving", "wavve", "watcha")
            .map { "com.torvitro.$it" }.toSet()
}
