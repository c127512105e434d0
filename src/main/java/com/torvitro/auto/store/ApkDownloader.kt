/*
 * Fetches a file over HTTP with OkHttp on the IO dispatcher and streams it into the app cache
 * directory as "<name>.apk", reporting percent progress. When an expected hash is given, it is
 * compared with the SHA-256 that sha256 computes. Every failure path returns null instead of
 * throwing: a blank URL, a non-success response, a missing body, a hash mismatch or any exception.
 */
package com.torvitro.auto.store

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Download + checksum-check for APK files.
 */
object ApkDownloader {
    private const val TAG = "ApkDownloader"

    /**
     * Downloads the APK at [url] and verifies its SHA-256 before returning a File.
     * A mismatch deletes the file and returns null.
     */
    suspend fun download(
        context: Context, url: String, name: String,
        expectedSha256: String = "",
        onProgress: (Int) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder().url(url).build()
            // use closes the response on every exit, including the early return@withContext null
            // returns inside it.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body ?: return@withContext null
                // contentLength is -1 when the server sends no length, and in that case no
                // progress is reported.
                val total = body.contentLength()
                val out = File(context.cacheDir, "$name.apk")
                body.byteStream().use { ins ->
                    out.outputStream().use { os ->
                        val buf = ByteArray(64 * 1024)
                        var read = 0L
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            os.write(buf, 0, n)
                            read += n
                            // read is a Long, so read * 100 does not overflow for large files;
                            // 32768 of 65536 bytes reports 50.
                            if (total > 0) onProgress(((read * 100) / total).toInt())
                        }
                    }
                }
                // A blank expected hash skips verification and returns the file as downloaded.
                if (expectedSha256.isNotBlank()) {
                    val actual = sha256(out)
                    // The case-insensitive compare accepts an upper-case expected hash against the
                    // lower-case output of sha256.
                    if (!actual.equals(expectedSha256, ignoreCase = true)) {
                        Log.e(TAG, "SHA-256 mismatch: expected=$expectedSha256 actual=$actual")
                        out.delete()
                        return@withContext null
                    }
                }
                out
            }
        } catch (e: Exception) {
            // Exceptions are logged and turned into null, so callers only handle a null File.
            Log.e(TAG, "download failed", e)
            null
        }
    }

    internal fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // Reads in 64 KiB chunks until read returns -1, feeding only the n bytes actually read
            // into the digest.
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lower-case hex digits (a byte of -1 gives "ff"), for a
        // 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
