package com.torvitro.auto.installer

import android.content.pm.PackageManager
import android.os.ParcelFileDescriptor
import android.util.Log
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

/**
 * Shell commands through Shizuku, when its service runs and has granted this app permission.
 */
object ShizukuInstaller {
    private const val TAG = "ShizukuInstaller"
    private const val REQUEST_CODE = 4711

    fun isRunning(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    fun hasPermission(): Boolean =
        isRunning() && runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
            .getOrDefault(false)

    fun requestPermission() = Shizuku.requestPermission(REQUEST_CODE)

    fun isReady(): Boolean = isRunning() && hasPermission()

    /** Runs [cmd] as the shell user; its output, or null when it can't run or exits non-zero. */
    fun run(cmd: Array<String>): String? = run(cmd, null)

    /** As [run], with [input] written to the command's standard input. */
    internal fun run(cmd: Array<String>, input: java.io.File?): String? = try {
        if (!isReady()) null else {
            val process = IShizukuService.Stub.asInterface(Shizuku.getBinder()).newProcess(cmd, null, null)
            input?.let { f ->
                ParcelFileDescriptor.AutoCloseOutputStream(process.outputStream).use { out ->
                    f.inputStream().use { it.copyTo(out) }
                }
            }
            val output = ParcelFileDescriptor.AutoCloseInputStream(process.inputStream)
                .bufferedReader().use { it.readText() }
            if (process.waitFor() == 0) output else null
        }
    } catch (e: Exception) {
        Log.w(TAG, "run ${cmd.firstOrNull()} failed", e)
        null
    }
}
