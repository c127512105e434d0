/*
 * On process start, turns on crash reporting first, then sends this device's identity through
 * CarSync and ignores any exception from it.
 */
package com.torvitro.auto

import android.app.Application
import com.torvitro.auto.remote.CarSync

class TorvitroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Remote telemetry before anything else can crash.
        CrashReporter.init(this)
        // Push this device's identity to the backend; failures are ignored.
        runCatching { CarSync.push(this) }
    }
}
