package com.cyvizo.xcs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (tools/start.sh), not part of the test run: starts the app from its manifest,
 * then plays the page's part only: every line of the request file (-Dxcs.requests, what the page
 * posts to LinkNative.postMessage) is posted to the main page's bridge, and every reply and event
 * the app sends back to the page is printed. A screenshot of the screen goes to -Dxcs.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val host = AppHost()
        println("XCS-START main page up: ${host.page.arguments?.getString("webUrl")}")
        var printed = 0
        fun flush() {
            val all = host.callbacks()
            while (printed < all.size) println("XCS-REPLY " + all[printed++])
        }
        val requests = System.getProperty("xcs.requests")?.let { File(it) }
        requests?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { line ->
            println("XCS-REQUEST $line")
            host.post(line)
            val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(line)?.groupValues?.get(1)
            host.waitUntil(15_000) {
                id != null && host.callbacks().any { it.contains("\"type\":\"response\"") && it.contains("\"id\":$id,") }
            }
            host.waitUntil(300) { false }
            flush()
        }
        host.waitUntil(1_000) { false }
        flush()
        val shot = System.getProperty("xcs.screenshot") ?: return
        try {
            val root: View = host.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(shot).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("XCS-SCREENSHOT $shot")
        } catch (e: Throwable) {
            println("XCS-SCREENSHOT not drawn here: $e")
        }
    }
}
