package com.pelmelia.launcher

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start (README): the host builds MainActivity through the manifest, so LauncherApplication runs
 * first, on a 1280x720 TV screen, against the server that -Dlauncher.server names. It runs a few
 * seconds, prints the texts on the screen and draws the screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LauncherStart {
    @Test
    fun start() {
        ShadowChoreographer.setPaused(true) // frames run as the clock moves: the selection pulses for ever
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil(8_000)
        println("Texts on the screen: " + screenTexts(activity))
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Coil fades each image in from its first draw, and the host draws only on request: draw once,
        // let the fades run, then draw for the picture.
        repeat(4) {
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            waitUntil(500)
        }
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn into ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
