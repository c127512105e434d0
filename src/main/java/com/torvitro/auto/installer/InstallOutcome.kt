package com.torvitro.auto.installer

/**
 * The last failed install, as PackageInstaller reported it to [InstallStatusReceiver], kept until
 * a screen takes it.
 */
object InstallOutcome {
    data class Failure(val packageName: String, val status: Int, val message: String)

    @Volatile private var pending: Failure? = null

    fun reset() { pending = null }

    internal fun record(failure: Failure) { pending = failure }

    fun failedFor(pkg: String): Boolean = pending?.packageName == pkg

    /** The pending failure, once: a second call answers null. */
    @Synchronized fun take(): Failure? = pending.also { pending = null }
}
