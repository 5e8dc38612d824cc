/*
 * Downloads a 200,000-byte file from a loopback HTTP server through the page bridge's "download"
 * service and checks the saved bytes and the events. The call returns a task id at once, and the
 * page's event list is then polled until a downloadSuccess event appears. That event must equal
 * the one built from the returned id, and progress events must come before it. The last step
 * checks that a call with no taskId is answered with an error message.
 */
package com.cyvizo.mbservice.download

import android.app.Application
import com.cyvizo.mbservice.Page
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** A server that serves no ranges (one part); errors, pause/resume and abort: DownloadManagerTest. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceDownloadTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val page by lazy { Page(MBServiceDownloadType()) }
    /**
     * Port 0 lets the system pick a free port on the loopback address, and url() reads it back
     * from the bound server address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Values cycle 0..250, so a chunk written at the wrong offset changes the content and fails
     * assertArrayEquals.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun downloadSavesTheFileWithProgressEvents() {
        // The handler always answers 200 with the whole body and ignores any Range header, so the
        // download arrives in one part.
        server.createContext("/f.bin") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val save = File(tmp.root, "d/f.bin")
        // downloadFile answers before the transfer ends; its data is the task id that the later
        // success event must carry. The "d" folder does not exist yet.
        val taskId = page.call("download", "downloadFile", """{"url":"${url("/f.bin")}","savePath":"${save.path}"}""").data
        page.await { page.events.any { it.method == "downloadSuccess" } }
        assertEquals(DownloadSuccess(taskId as String).toEvent(), page.events.first { it.method == "downloadSuccess" })
        assertArrayEquals(body, save.readBytes())
        assertTrue(page.events.any { it.service == "download" && it.method == "downloadProgress" })
        // pauseDownload is checked only for its parameter error; {"x":1} lacks taskId, so no task
        // is touched.
        assertTrue(page.call("download", "pauseDownload", """{"x":1}""").message!!.endsWith("There is no param named taskId!"))
    }
}
