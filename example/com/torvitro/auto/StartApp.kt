package com.torvitro.auto

import android.graphics.Bitmap
import android.graphics.Canvas
import com.torvitro.stubs.Backend
import com.torvitro.stubs.Box
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (mvn test -Pstart): the host's part under Robolectric. It starts the stand-ins,
 * lets Robolectric create TorvitroApp from the manifest, launches MainActivity as the launcher
 * would and writes the screen it shows to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Backend(18080)
        Box(18081)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started MainActivity; its screen is in target/start-screen.png")
    }
}
