package com.cyvizo.xcs.usb

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.common.XCSContext
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XCSAdbClientTest {
    /**
     * A count of 1, released by the first connection that opens.
     */
    private val opened = CountDownLatch(1)
    /** The PC side's gate socket (adb reverse brings it to this port). */
    private val gate = object : WebSocketServer(InetSocketAddress("127.0.0.1", USB_WS_PORT)) {
        override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) { opened.countDown() }
        override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {}
        override fun onMessage(conn: WebSocket?, message: String?) {}
        override fun onError(conn: WebSocket?, ex: Exception?) {}
        override fun onStart() {}
    }

    @After
    fun tearDown() {
        // isDebug is process-wide, so it is reset to a release build for the tests that follow.
        XCSContext.isDebug = false
        // Waits up to 1000 ms for the server to close.
        gate.stop(1000)
    }

    @Test
    fun onlyADebugBuildWithTheOneShotFlagConnectsAndEnablesThePage() {
        // Must be set before start; it lets a quick rerun bind the port while an earlier socket on
        // it is still closing.
        gate.isReuseAddr = true
        gate.start()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The assertions below show that register reads and clears the flag in this preferences
        // file.
        val prefs = activity.getSharedPreferences("test", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("usb-debug", true).commit()
        // 0.5 is a marker value: only register's enabling step turns it into 1.
        val webView = WebView(activity).apply { alpha = 0.5f }
        activity.setContentView(webView)
        // A release build connects nowhere and leaves the flag for a debug build.
        XCSContext.isDebug = false
        XCSAdbClient.register(activity, webView)
        // A release build leaves the flag set.
        assertTrue(prefs.getBoolean("usb-debug", false))
        XCSContext.isDebug = true
        XCSAdbClient.register(activity, webView)
        // Allows up to 15 s for the client to reach the server.
        assertTrue("connected to ws://localhost:$USB_WS_PORT", opened.await(15, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 5_000
        // The alpha change arrives as a main-looper message, so the loop keeps idling the looper
        // until alpha is 1 or 5 s have passed.
        while (webView.alpha != 1f && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(1f, webView.alpha)
        assertTrue(webView.settings.javaScriptEnabled)
        // The flag is spent: the next start is a normal one.
        assertFalse(prefs.getBoolean("usb-debug", true))
    }
}
