package com.torvitro.auto.store

import com.android.apksig.ApkVerifier
import com.torvitro.auto.Host
import com.torvitro.auto.R
import com.torvitro.auto.installApp
import com.torvitro.auto.installer.AutoAppInstaller
import com.torvitro.auto.views
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val backend = Host.backend()
    private val catalog = runBlocking { AppCatalog.load() }
    private fun app(id: String) = catalog.first { it.id == id }

    @Test
    fun shaMismatchDeletesTheDownload() = runBlocking {
        val tube = app("tube")
        assertNull(ApkDownloader.download(Host.app, tube.apkUrl, "tube", "00".repeat(32)) {})
        assertFalse(File(Host.app.cacheDir, "tube.apk").exists())
        assertTrue(ApkDownloader.download(Host.app, tube.apkUrl, "tube", tube.sha256) {}!!.exists())
    }

    @Test
    fun aFailedDependencyStopsTheChain() {
        val engine = app("drmpoc").copy(apkUrl = "${backend.base}/api/autostore/releases/missing.apk")
        InstallQueue.start(Host.app, listOf(engine, app("netflix")), app("netflix"))
        Host.waitUntil { InstallQueue.runningApp() == null }
        assertTrue(Host.app.packageManager.packageInstaller.allSessions.isEmpty())
        assertEquals(Host.app.getString(R.string.store_install_failed, "download", Host.app.getString(R.string.store_download_failed)),
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enableWinsOverUpdateAndUpdateOverOpen() {
        installApp("com.torvitro.tube", 40, enabled = false)
        installApp("com.torvitro.netflix", 40)
        installApp("com.torvitro.drmpoc", 12)
        installApp("com.torvitro.tving", 41)
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<android.widget.LinearLayout>(R.id.storeList)
        Host.waitUntil { list.childCount == 12 }
        val labels = (0 until 3).map { views(list.getChildAt(it)).filterIsInstance<android.widget.Button>().single().text.toString() }
        assertEquals(listOf(R.string.store_enable, R.string.store_update, R.string.store_open).map { store.getString(it) }, labels)
    }

    @Test
    fun catalogParseTakesBothFormsAndSkipsEntriesWithoutApk() {
        val entry = """{"id":"tube","name":"T","apkUrl":"http://x/t.apk","versionCode":7}"""
        val wrapped = AppCatalog.parse("""{"results":[$entry,{"id":"no","name":"N"}]}""")
        assertEquals(listOf("tube"), wrapped.map { it.id })
        assertTrue(wrapped.single().transform)
        assertEquals(7L, AppCatalog.parse("[$entry]").single().versionCode)
        assertEquals(emptyList<AppItem>(), AppCatalog.parse("""{"count":0}"""))
    }

    @Test
    fun transformRenamesThePackageAndSignsWithTheAppsKey() = runBlocking {
        val chzzk = app("chzzk")
        assertTrue(chzzk.transform)
        val apk = ApkDownloader.download(Host.app, chzzk.apkUrl, "chzzk", chzzk.sha256) {}!!
        val first = AutoAppInstaller.process(Host.app, apk, null, true)
        val renamed = first.renamedPackage!!
        assertTrue(first.success && renamed.startsWith("com.torvitro.chzzk.u"))
        val out = File(Host.app.cacheDir, "chzzk.$renamed.apk")
        assertTrue(ApkVerifier.Builder(out).build().verify().isVerified)
        val tree = ProcessBuilder("aapt", "dump", "xmltree", out.path, "AndroidManifest.xml").start()
            .inputStream.bufferedReader().readText()
        assertTrue(tree.contains("package=\"$renamed\""))
        assertTrue(tree.contains("=\"com.torvitro.chzzk.MainActivity\""))
        assertEquals(renamed, AutoAppInstaller.process(Host.app, apk, renamed, true).renamedPackage)
    }
}
