package com.cyvizo.xcs.web

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.util.FileUriUtil
import com.cyvizo.xcs.util.PortUtil
import com.cyvizo.xlink.core.util.FileUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** The local HTTP server (LiveService on AndServer) started as NewMainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveServiceTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val root = FileUtil.getAppRootPth(activity)
    private val client = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private var service: ServiceController<LiveService>? = null

    @After
    fun tearDown() {
        val sent = shadowOf(activity.application).broadcastIntents.size
        service?.destroy()
        // The server stops on its own thread and then broadcasts that it stopped: wait for it here, not in the next test.
        idleUntil { service == null || shadowOf(activity.application).broadcastIntents.size > sent }
    }

    private fun idleUntil(ms: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** ServerManager binds LiveService; Robolectric does not run bound services, so it is built here for that bind. */
    private fun startServer(): Int {
        XCSContext.applicationContext = activity.application
        XCSContext.isDebug = false
        // an earlier app start in this JVM leaves its server on the port; another run on this machine may hold it a while
        com.cyvizo.xcs.AppHost.stopServer()
        idleUntil(60_000) { PortUtil.isPortAvaliable(12332) }
        var port = 0
        val manager = ServerManager(activity) { port = it }
        manager.register()
        manager.startServer()
        service = Robolectric.buildService(LiveService::class.java, Intent(activity, LiveService::class.java)).create().also { it.bind() }
        idleUntil { port != 0 }
        return port
    }

    private fun call(port: Int, path: String, body: String? = null, host: String = "localhost:$port"): String {
        val builder = Request.Builder().url("http://127.0.0.1:$port$path").header("Host", host)
        if (body != null) builder.post(body.toRequestBody())
        client.newCall(builder.build()).execute().use { return it.body!!.string() }
    }

    @Test
    fun serverSavesReadsAndRefusesForeignHosts() {
        val port = startServer()
        assertEquals(12332, port)
        assertEquals("success", call(port, "/test"))

        val saved = call(port, "/savefile?path=/web/a.txt", "hello")
        assertTrue(saved, saved.contains("\"result\":true"))
        assertTrue(saved, saved.contains("\"filePath\":\"/localhost/$root/web/a.txt\""))
        assertEquals("hello", File("$root/web/a.txt").readText())
        call(port, "/savefile?path=/web/a.txt&isAppend=true", " again")
        assertEquals("hello again", File("$root/web/a.txt").readText())
        call(port, "/savefile?type=fullpath&path=$root/full/b.txt", "full")
        assertEquals("full", File("$root/full/b.txt").readText())

        assertEquals("hello again", call(port, "/readFile?filePath=localhost$root/web/a.txt"))
        // a log kept under maxSize bytes: once full, writing goes on from the start
        for (part in listOf("abcdef", "gh", "XY")) call(port, "/savefile?type=writeLog&path=log.txt&maxSize=8&key=k", part)
        assertEquals("XYcdefgh", File("$root/log.txt").readText())
        // G-code arrives in pieces on one open stream
        for (part in listOf("G0\n", "G1\n")) call(port, "/savefile?type=writeGcode&path=/g/w.gcode", part)
        assertEquals("G0\nG1\n", File("$root/g/w.gcode").readText())
        // a path ending in "/" names a folder: the body goes to a new file in it
        call(port, "/savefile?path=localhost/web/", "t")
        assertEquals(listOf("t"), File("$root/web").listFiles { f -> f.name.endsWith(".tmp") }!!.map { it.readText() })
        val doc = FileUriUtil.getUri(activity, File(activity.cacheDir, "doc.txt").apply { writeText("shared") })
        assertEquals("shared", call(port, "/readFile?filePath=" + URLEncoder.encode("localhost/$doc?xcstest.txt", "UTF-8")))

        // without "localhost" in the Host header nothing is done
        assertEquals("IP访问不允许", call(port, "/test", host = "192.168.1.9:$port"))
        call(port, "/savefile?path=/web/c.txt", "x", host = "127.0.0.1:$port")
        assertFalse(File("$root/web/c.txt").exists())
        assertEquals("", call(port, "/readFile?filePath=localhost$root/web/a.txt", host = "127.0.0.1:$port"))
    }
}
