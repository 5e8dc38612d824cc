/*
 * Runs the "localService" bridge from idle through started to stopped. initService is posted, and
 * because the test environment does not start bound services, the test builds LiveService and
 * calls onBind itself. Only then can the reply carry the port. A real HTTP request to that port
 * must get any response. After stopService, isServiceUseful goes back to false.
 */
package com.cyvizo.mbservice.localservice

import android.app.Application
import android.content.Intent
import com.cyvizo.mbservice.Page
import com.cyvizo.mbservice.localservice.server.LiveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceLocalServiceTest {
    private val page by lazy { Page(MBServiceLocalServiceType()) }

    @Test
    fun initServiceStartsTheServerAndRepliesWithItsPort() {
        // Before initService, no server runs.
        assertEquals(false, page.call("localService", "isServiceUseful").data)
        val id = page.post("localService", "initService")
        // The system creates the bound service and calls onBind, which the test does here.
        page.await { shadowOf(page.activity.application).peekNextStartedService() != null || shadowOf(page.activity.application).boundServiceConnections.isNotEmpty() }
        val intent = Intent(page.activity, LiveService::class.java)
        val service = Robolectric.buildService(LiveService::class.java, intent).create().get()
        service.onBind(intent)
        // Waits up to 20,000 ms, since the server starts asynchronously after onBind; the port
        // found is at least 12321.
        val port = page.reply(id, 20_000).data as Int
        assertTrue(port >= 12321)
        assertEquals(true, page.call("localService", "isServiceUseful").data)

        val connection = URL("http://127.0.0.1:$port/test").openConnection() as HttpURLConnection
        // Sets a localhost Host header, since the request goes to 127.0.0.1.
        connection.setRequestProperty("Host", "localhost")
        // Any HTTP status counts: the check is only that the server answers on that port.
        assertTrue(connection.responseCode in 200..599)
        connection.disconnect()

        assertEquals(0, page.call("localService", "stopService").code)
        assertEquals(false, page.call("localService", "isServiceUseful").data)
        // The test built the service, so it destroys it too.
        service.onDestroy()
    }

    @Test
    fun unknownMethodIsAnsweredWithAnError() {
        assertTrue(page.call("localService", "nope").message!!.contains("nope"))
    }
}
