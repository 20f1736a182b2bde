package com.dorsatix

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (README): MainActivity under Robolectric with the stand-in server.
 * It resumes the activity, lets it work for a few seconds, prints the screen's texts and saves
 * a screenshot to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun show() {
        val c = launch()
        val end = System.currentTimeMillis() + 5000
        until(8000) { System.currentTimeMillis() > end }
        val root = c.get().window.decorView
        println((texts(root) + dialogTexts()).filter { it.isNotBlank() }.joinToString("\n"))
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val ok = JUnitCore.runClasses(Start::class.java).let { r -> r.failures.forEach { println(it.trace) }; r.wasSuccessful() }
            System.exit(if (ok) 0 else 1)
        }
    }
}
