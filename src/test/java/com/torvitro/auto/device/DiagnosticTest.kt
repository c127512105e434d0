/*
 * A single test drives DiagnosticActivity against a box stub whose head unit reports one make
 * while shimRealMake holds another. It checks the verdict line, the summary of firmware, make and
 * resolution, a log file saved under the external files directory, the clipboard copy, and the
 * report sent to the backend's telemetry. The steps share one activity and run in order, and the
 * upload is made with networksUp turned off.
 */
package com.torvitro.auto.device

import android.content.ClipboardManager
import com.torvitro.auto.Host
import com.torvitro.auto.R
import com.torvitro.auto.textView
import com.torvitro.auto.views
import com.torvitro.stubs.Box
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticTest {
    @Test
    fun diagnosticShowsTheSessionCopiesAndUploadsTheLog() {
        val backend = Host.backend()
        Host.box { Box(it, shimRealMake = "Kia", headUnit = listOf("Kia", "EV6", "2022", "1.7", "2400x900")) }
        val diag = Robolectric.buildActivity(DiagnosticActivity::class.java).setup().get()
        Host.click()                                                // the power guide
        val root = diag.window.decorView
        val verdict = diag.getString(R.string.diag_verdict_notdhu)
        // The verdict is the ending of a longer line, so the view is matched with endsWith.
        Host.waitUntil { views(root).any { it is android.widget.TextView && it.text.endsWith(verdict) } }
        // The summary view is found by its firmware line and must also contain the make from
        // shimRealMake and the resolution from headUnit.
        val summary = textView(root, diag.getString(R.string.diag_fw, "2.0.0")).text
        assertTrue(summary.contains(diag.getString(R.string.diag_make, "Kia")))
        assertTrue(summary.contains(diag.getString(R.string.diag_res, "2400x900")))
        assertTrue(diag.getExternalFilesDir(null)!!.listFiles()!!.any { it.name.startsWith("donglelog_") })

        textView(root, diag.getString(R.string.diag_copy)).performClick()
        val clip = diag.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The copied text keeps the raw head unit line, with the make the head unit sent rather
        // than the real one.
        assertTrue(clip.contains("HeadUnit make=Google; model=EV6"))

        // Android's own URL connections don't run under Robolectric: no cellular network comes
        // up, so the report goes over the default route once the request times out.
        Host.networksUp = false
        textView(root, "로그 서버로 전송").performClick()
        // The report's message starts with the firmware version and the real make, and head_unit
        // joins that make and the model with " / ".
        Host.waitUntil { backend.telemetry.any { it.getString("message").startsWith("DIAG fw=2.0.0 make=Kia") } }
        assertEquals("Kia / EV6", backend.telemetry.last().getString("head_unit"))
    }
}
