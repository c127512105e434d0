package com.torvitro.auto.installer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives the status of a PackageInstaller session: starts the system's confirmation when the
 * user must act, and records a failure and tells the store (com.torvitro.auto.INSTALL_FAILED).
 */
class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only a reported status is acted on (Robolectric's installer reports success with none).
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            else -> {
                val pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
                    ?: intent.getStringExtra(EXTRA_TARGET).orEmpty()
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                InstallOutcome.record(InstallOutcome.Failure(pkg, status, message))
                context.sendBroadcast(Intent(ACTION_INSTALL_FAILED).setPackage(context.packageName))
            }
        }
    }

    companion object {
        const val ACTION_INSTALL_FAILED = "com.torvitro.auto.INSTALL_FAILED"
        /** The package the session installs, for statuses that leave EXTRA_PACKAGE_NAME out. */
        const val EXTRA_TARGET = "com.torvitro.auto.extra.TARGET"
    }
}
