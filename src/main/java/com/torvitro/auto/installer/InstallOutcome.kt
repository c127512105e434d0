package com.torvitro.auto.installer

/**
 * The last failed install, as PackageInstaller reported it to [InstallStatusReceiver], kept until
 * a screen takes it. [failedFor] still sees a taken failure until [reset].
 */
object InstallOutcome {
    data class Failure(val packageName: String, val status: Int, val message: String)

    @Volatile private var pending: Failure? = null
    @Volatile private var lastFailed: String? = null

    fun reset() { pending = null; lastFailed = null }

    internal fun record(failure: Failure) { pending = failure; lastFailed = failure.packageName }

    fun failedFor(pkg: String): Boolean = lastFailed == pkg

    /** The pending failure, once: a second call answers null. */
    @Synchronized fun take(): Failure? = pending.also { pending = null }
}
