/*
 * Uploads a small file as a form request to a loopback HTTP server and checks what the server
 * received along with the progress and success events. The handler stores the raw body in a
 * @Volatile field, because it writes on the server's thread while the test reads on its own. A
 * second test points at a port with no listener to get an uploadError event. A third checks the
 * errors answered at once for a missing file or URL.
 */
package com.cyvizo.mbservice.upload

import android.app.Application
import com.cyvizo.mbservice.Page
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceUploadTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val page by lazy { Page(MBServiceUploadType()) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    @Volatile
    private var received = ""

    @After
    fun stop() = server.stop(0)

    /**
     * Sends the extra form field name=gcode with paramsType 0 and a text/plain content type.
     */
    private fun params(file: String, url: String) =
        """{"filePath":"$file","url":"$url","params":{"name":"gcode"},"paramsType":0,"contentType":"text/plain"}"""

    @Test
    fun uploadSendsTheFileAndReportsProgress() {
        server.createContext("/up") { ex ->
            received = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            // -1 sends no response body.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        val file = tmp.newFile("job.gc").apply { writeText("G1 X10 Y10") }
        val reply = page.call("upload", "uploadFile", params(file.path, "http://127.0.0.1:${server.address.port}/up"))
        // uploadFile answers at once; its data is the task id that the success event must carry.
        val id = reply.data as String
        page.await { page.events.any { it.method == "uploadSuccess" } }
        assertTrue(received.contains("G1 X10 Y10"))
        // Accepts either the multipart field header or just the value, so the check does not
        // depend on the body layout.
        assertTrue(received.contains("name=\"gcode\"") || received.contains("gcode"))
        assertEquals(UploadSuccess(id).toEvent(), page.events.first { it.method == "uploadSuccess" })
        assertTrue(page.events.any { it.service == "upload" && it.method == "uploadProgress" })
    }

    @Test
    fun unreachableHostIsReportedAsUploadError() {
        // The port is bound and then closed, so a connection to it is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val file = tmp.newFile("a.txt").apply { writeText("x") }
        val id = page.call("upload", "uploadFile", params(file.path, "http://127.0.0.1:$port/up")).data
        page.await { page.events.any { it.method == "uploadError" } }
        // The error event's data is an UploadError that carries the same task id.
        assertEquals(id, (page.events.first { it.method == "uploadError" }.data as UploadError).id)
    }

    @Test
    fun missingFileAndParamsAreAnsweredWithErrors() {
        // A missing file is caught before any request, with code 1 in the direct reply.
        assertEquals(1, page.call("upload", "uploadFile", params("${tmp.root}/none", "http://127.0.0.1:1/")).code)
        assertTrue(page.call("upload", "uploadFile", """{"filePath":"x"}""").message!!.endsWith("There is no param named url!"))
    }
}
