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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceDownloadTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val page by lazy { Page(MBServiceDownloadType()) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val body = ByteArray(200_000) { (it % 251).toByte() }

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun downloadSavesTheFileWithProgressEvents() {
        server.createContext("/f.bin") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val save = File(tmp.root, "d/f.bin")
        val taskId = page.call("download", "downloadFile", """{"url":"${url("/f.bin")}","savePath":"${save.path}"}""").data
        page.await { page.events.any { it.method == "downloadSuccess" } }
        assertEquals(DownloadSuccess(taskId as String).toEvent(), page.events.first { it.method == "downloadSuccess" })
        assertArrayEquals(body, save.readBytes())
        assertTrue(page.events.any { it.service == "download" && it.method == "downloadProgress" })
    }

    @Test
    fun serverErrorIsReportedAsDownloadError() {
        server.createContext("/gone") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        val taskId = page.call("download", "downloadFile", """{"url":"${url("/gone")}","savePath":"${tmp.root}/g"}""").data
        page.await { page.events.any { it.method == "downloadError" } }
        val error = page.events.first { it.method == "downloadError" }.data as DownloadError
        assertEquals(taskId, error.taskId)
        assertTrue(error.errorMsg.contains("404"))
    }

    @Test
    fun abortStopsTheTransfer() {
        server.createContext("/slow") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { out ->
                for (i in body.indices step 1000) {
                    out.write(body, i, 1000); out.flush(); Thread.sleep(20)
                }
            }
        }
        server.start()
        val save = File(tmp.root, "slow.bin")
        val taskId = page.call("download", "downloadFile", """{"url":"${url("/slow")}","savePath":"${save.path}"}""").data
        page.await { page.events.any { it.method == "downloadProgress" } }
        assertEquals(0, page.call("download", "abortDownload", """{"taskId":"$taskId"}""").code)
        page.await { !save.exists() }
        Thread.sleep(300)
        assertTrue(page.events.none { it.method == "downloadSuccess" })
        assertTrue(page.call("download", "pauseDownload", """{"x":1}""").message!!.endsWith("There is no param named taskId!"))
    }
}
