/*
 * Tests the xfile transfer calls of MBServiceXFileType against a LocalHttp server that gives each
 * path a handler and records every request it receives with its path, headers, query and body. A
 * call starts a transfer and answers at once; progress, results and error codes then arrive as
 * events for that method. waitEvent polls until one event matches, then returns all events so far.
 * The same 10,000-byte pattern is served or uploaded and compared byte for byte afterwards. Tests
 * that reuse a method clear the page's events first, so an earlier result cannot satisfy the next
 * wait; the server is closed after each test.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import com.cyvizo.xcs.LocalHttp
import com.cyvizo.xcs.MBServiceXFileType
import com.cyvizo.xcs.XcsPage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** xfile transfers (downloads, cloud upload and download, G-code upload) against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransfersTest {
    private val page = XcsPage { listOf(MBServiceXFileType(it)) }
    /**
     * Every local path in these tests is built from this root.
     */
    private val root = page.root
    private val server = LocalHttp()
    /**
     * A repeating, non-zero pattern, so a truncated or reordered transfer fails the byte
     * comparison.
     */
    private val bytes = ByteArray(10_000) { (it % 251).toByte() }

    @After
    fun tearDown() = server.close()

    private fun eventsOf(method: String) = page.events(method)

    /**
     * The full event list is returned, so callers can inspect the first or last event, not only
     * the one that matched.
     */
    private fun waitEvent(method: String, done: (Any?) -> Boolean): List<Any?> {
        page.waitUntil { eventsOf(method).any(done) }
        return eventsOf(method)
    }

    /** Serves bytes in chunks, pausing between them, so a cancel lands mid-transfer. */
    private fun slow() = server.on("/slow") { ex ->
        ex.sendResponseHeaders(200, bytes.size.toLong() * 20)
        // The declared length is 20 × 10,000 = 200,000 bytes, and twenty writes 200 ms apart keep
        // the transfer running for about four seconds, long enough for a cancel to arrive.
        repeat(20) {
            ex.responseBody.write(bytes)
            ex.responseBody.flush()
            Thread.sleep(200)
        }
    }

    @Test
    fun downloadFileReportsProgressAndThePath() {
        server.on("/f.bin") { server.reply(it, 200, bytes) }
        val target = "$root/dl/f.bin"
        // The params are the source URL, the target path and a task id; the final event is the
        // target path itself.
        assertEquals(true, page.ok("downloadFile", """["${server.url}/f.bin","$target","t1"]"""))
        val events = waitEvent("downloadFile") { it == target }
        // Progress events are strings holding a fraction, and the first must parse to a value from
        // 0 to 0.99.
        assertTrue(events.first() is String && (events.first() as String).toFloat() in 0f..0.99f)
        assertArrayEquals(bytes, File(target).readBytes())

        // a server that sends no length (chunked): the path still reaches the page
        server.on("/chunked") { it.sendResponseHeaders(200, 0); it.responseBody.write(bytes) }
        page.ok("downloadFile", """["${server.url}/chunked","$root/dl/c.bin","t5"]""")
        waitEvent("downloadFile") { it == "$root/dl/c.bin" }
        assertArrayEquals(bytes, File("$root/dl/c.bin").readBytes())

        // the id of a finished download can download again
        page.ok("downloadFile", """["${server.url}/f.bin","$root/dl/again.bin","t1"]""")
        waitEvent("downloadFile") { it == "$root/dl/again.bin" }
    }

    @Test
    fun downloadFileCancelAndFailures() {
        slow()
        page.ok("downloadFile", """["${server.url}/slow","$root/dl/s.bin","t2"]""")
        // Waiting for the first progress string makes the cancel land while /slow is still
        // sending.
        waitEvent("downloadFile") { it is String }
        assertEquals(true, page.ok("cancelDownloadFile", """["t2"]"""))
        // A cancelled download reports -3.0, while the failures below report -1.0.
        waitEvent("downloadFile") { it == -3.0 }

        page.events.clear()
        // The closed port refuses the connection, which ends in -1.0.
        page.ok("downloadFile", """["${LocalHttp.closedPortUrl()}/x","$root/dl/x.bin","t3"]""")
        waitEvent("downloadFile") { it == -1.0 }

        page.events.clear()
        // A 200 reply with an empty body also counts as a failed download.
        server.on("/empty") { server.reply(it, 200, ByteArray(0)) }
        page.ok("downloadFile", """["${server.url}/empty","$root/dl/e.bin","t4"]""")
        waitEvent("downloadFile") { it == -1.0 }

        // an error page is no download
        page.events.clear()
        server.on("/gone") { server.reply(it, 404, "not found".toByteArray()) }
        page.ok("downloadFile", """["${server.url}/gone","$root/dl/g.bin","t6"]""")
        waitEvent("downloadFile") { it == -1.0 }
    }

    @Test
    fun cloudProjectIsDownloadedRecordedAndOpened() {
        server.on("/shot.png") { server.reply(it, 200, "png".toByteArray()) }
        server.on("/p.xcs") { server.reply(it, 200, bytes) }
        // The params are the screenshot URL, the project URL, the file name and an extension
        // value; the final map event carries the generated fileId.
        assertEquals(true, page.ok("downloadXcs", """["${server.url}/shot.png","${server.url}/p.xcs","Cloud","ext9"]"""))
        val project = waitEvent("downloadXcs") { it is Map<*, *> }.last() as Map<*, *>
        assertEquals("Cloud", project["fileName"])
        assertEquals("ext9", project["appendExt"])
        val id = project["fileId"]
        // The project and its screenshot are stored as project/<fileId>.xcs and
        // project/image/<fileId>.png.
        assertArrayEquals(bytes, File("$root/project/$id.xcs").readBytes())
        assertEquals("png", File("$root/project/image/$id.png").readText())
        // getAllXcsFile then lists exactly this one project.
        assertEquals(listOf(id), (page.ok("getAllXcsFile", "[]") as List<*>).map { (it as Map<*, *>)["fileId"] })

        // sent without a length (chunked): the project still opens
        server.on("/chunked.xcs") { it.sendResponseHeaders(200, 0); it.responseBody.write(bytes) }
        assertEquals(true, page.ok("openCloudXcs", """["${server.url}/chunked.xcs"]"""))
        // openCloudXcs reports the local path of the saved project as a string ending in .xcs.
        val opened = waitEvent("openCloudXcs") { it is String && it.endsWith(".xcs") }.last() as String
        assertArrayEquals(bytes, File(opened).readBytes())

        slow()
        page.events.clear()
        // An empty screenshot URL with no fourth param; the cancel follows the first progress
        // string.
        page.ok("downloadXcs", """["","${server.url}/slow","Slow"]""")
        waitEvent("downloadXcs") { it is String }
        assertEquals(true, page.ok("cancelDownloadXcs", "[]"))
        waitEvent("downloadXcs") { it == -1.0 }
        // The cancelled download leaves no record, so only the first project is listed.
        assertEquals(1, (page.ok("getAllXcsFile", "[]") as List<*>).size)
    }

    private fun saveProject(): String {
        File(root, "cache").mkdirs()
        File(root, "cache/t.xcs").writeBytes(bytes)
        // The cached file is saved as project "Mug" with extension value "ext1", and the reply
        // map's fileId names it for the upload tests.
        return (page.ok("saveXCS", """["Mug","$root/cache/t.xcs","","","ext1","none"]""") as Map<*, *>)["fileId"] as String
    }

    @Test
    fun projectUploadStoresFilesAndRegistersThem() {
        server.on("/oss/") { server.reply(it, 200, ByteArray(0)) }
        server.on("/api/add") { server.reply(it, 200, "{\"code\":0}".toByteArray()) }
        val id = saveProject()
        // The params are the storage base URL, the register API URL, the project id, a token and a
        // user id; post returns a handle whose reply is read once the 1.0 event has arrived.
        val reply = page.post("uploadXcs", """["${server.url}/oss","${server.url}/api/add","$id","tok","u1"]""")
        waitEvent("uploadXcs") { it == 1.0 }
        assertEquals(true, page.reply(reply).data)

        // Exactly one request carries the .xcs file, stored under /oss/XcsApp/<user id>/ with the
        // token in the utoken header.
        val xcs = server.received.single { it.path.endsWith(".xcs") }
        assertTrue(xcs.path.startsWith("/oss/XcsApp/u1/"))
        assertEquals("tok", xcs.headers["utoken"])
        assertArrayEquals(bytes, xcs.body)
        val add = String(server.received.single { it.path == "/api/add" }.body)
        // The register body holds the full uploaded URL, made from server.url plus the stored
        // path, along with the project's name and its extId.
        assertTrue(add, add.contains("\"fileUrl\":\"${server.url}${xcs.path}\""))
        assertTrue(add, add.contains("\"fileName\":\"Mug\""))
        assertTrue(add, add.contains("\"extId\":\"ext1\""))
        // the business code 20101 in the reply's body is passed on
        server.on("/api/full") { server.reply(it, 200, "{\"code\":20101}".toByteArray()) }
        page.post("uploadXcs", """["${server.url}/oss","${server.url}/api/full","$id","tok","u1"]""")
        waitEvent("uploadXcs") { it == 20101.0 }
    }

    @Test
    fun projectUploadErrors() {
        server.on("/oss/") { server.reply(it, 500, ByteArray(0)) }
        val id = saveProject()
        page.post("uploadXcs", """["${server.url}/oss","${server.url}/api/add","$id","tok","u1"]""")
        // A failed storage upload reports its HTTP status, here 500.0, as the event.
        waitEvent("uploadXcs") { it == 500.0 }
        // Project id "404" names no saved project: the reply code stays 0, but it carries a
        // message.
        assertEquals(0, page.call("uploadXcs", """["${server.url}/oss","${server.url}/api","404","tok","u1"]""").code)
        assertFalse(page.call("uploadXcs", """["${server.url}/oss","${server.url}/api","404","tok","u1"]""").message.isNullOrEmpty())

        File(root, "cache/a.txt").writeText("x")
        // A file that is not .xcs and a file that does not exist are each answered with a message.
        assertFalse(page.call("uploadXcsFromSystem", """["${server.url}/oss","${server.url}/api","$root/cache/a.txt","tok","u1"]""").message.isNullOrEmpty())
        assertFalse(page.call("uploadXcsFromSystem", """["${server.url}/oss","${server.url}/api","$root/none.xcs","tok","u1"]""").message.isNullOrEmpty())
        assertEquals(true, page.ok("cancelUploadXcs", "[]"))
    }

    @Test
    fun projectFromSystemIsUploaded() {
        server.on("/oss/") { server.reply(it, 200, ByteArray(0)) }
        server.on("/api/add") { server.reply(it, 200, ByteArray(0)) }
        File(root, "in").mkdirs()
        File(root, "in/mine.xcs").writeText("{\"canvas\":2}")
        // The system file is sent unchanged and registered under its name without the extension,
        // "mine".
        page.post("uploadXcsFromSystem", """["${server.url}/oss","${server.url}/api/add","localhost/$root/in/mine.xcs","tok","u2"]""")
        waitEvent("uploadXcsFromSystem") { it == 1.0 }
        assertEquals("{\"canvas\":2}", String(server.received.single { it.path.endsWith(".xcs") }.body))
        assertTrue(String(server.received.single { it.path == "/api/add" }.body).contains("\"fileName\":\"mine\""))
    }

    @Test
    fun photoUploadAnswersWithTheUrl() {
        server.on("/oss/") { server.reply(it, 200, ByteArray(0)) }
        File(root, "cam").mkdirs()
        File(root, "cam/p.jpg").writeBytes(bytes)
        // The params are the storage URL, a token and the photo path; the final event is a map
        // with code 1.0 and the uploaded URL.
        assertEquals(true, page.ok("uploadXcsPhoto", """["${server.url}/oss","tok","$root/cam/p.jpg"]"""))
        val done = waitEvent("uploadXcsPhoto") { (it as Map<*, *>)["code"] == 1.0 }.last() as Map<*, *>
        val photo = server.received.single()
        // Photos are stored under /oss/XcsApp/CameraLocation/, and the reported url is server.url
        // plus that path.
        assertTrue(photo.path.startsWith("/oss/XcsApp/CameraLocation/"))
        assertEquals("${server.url}${photo.path}", done["url"])
        assertArrayEquals(bytes, photo.body)
        // The local photo is removed once the upload is done.
        assertFalse(File(root, "cam/p.jpg").exists())
        assertEquals(true, page.ok("cancelUploadPhoto", "[]"))
    }

    @Test
    fun gcodeIsSentAsFormOrStreamAndWritten() {
        server.on("/upload") { server.reply(it, 200, "{\"ok\":1}".toByteArray()) }
        File(root, "gcode").mkdirs()
        File(root, "gcode/job.gcode").writeBytes(bytes)

        // The params are the URL, the form field name, the third value passed as given, the file
        // path relative to root, true for a multipart form, and the file name.
        assertEquals(true, page.ok("uploadGcode", """["${server.url}/upload","file","/mnt/job.gcode","gcode/job.gcode",true,"job.gcode"]"""))
        // On success the event is the server's response body wrapped under "data".
        waitEvent("uploadGcode") { it == "{\"data\":{\"ok\":1}}" }
        val form = server.received.single()
        assertTrue(form.headers["content-type"]!!.startsWith("multipart/form-data"))
        // ISO-8859-1 maps each byte to one char, so the raw file bytes can be searched for in the
        // multipart body as text.
        val text = String(form.body, Charsets.ISO_8859_1)
        assertTrue(text.contains("name=\"file\"; filename=\"job.gcode\""))
        assertTrue(text.contains(String(bytes, Charsets.ISO_8859_1)))
        // Some progress events are positive doubles.
        assertTrue(eventsOf("uploadGcode").any { it is Double && it > 0.0 })

        page.events.clear()
        // With false the file bytes are the whole request body, and the file name goes in the
        // query string.
        page.ok("uploadGcode", """["${server.url}/upload","file","/mnt/job.gcode","gcode/job.gcode",false,"job.gcode"]""")
        waitEvent("uploadGcode") { it is String }
        assertArrayEquals(bytes, server.received.last().body)
        assertTrue(server.received.last().query!!.contains("fileName=job.gcode"))

        page.events.clear()
        page.ok("uploadGcode", """["${LocalHttp.closedPortUrl()}/upload","file","/mnt/j","gcode/job.gcode",true,"j"]""")
        waitEvent("uploadGcode") { it == -1.0 }
        assertEquals(true, page.ok("cancelUploadGcode", "[]"))

        // false writes the file from the start, true appends, so the two writes leave both lines
        // in order.
        assertEquals(true, page.ok("writeGCode", """["$root/gcode/w.gcode","G0 X1\n",false]"""))
        assertEquals(true, page.ok("writeGCode", """["$root/gcode/w.gcode","G1 Y2\n",true]"""))
        assertEquals("G0 X1\nG1 Y2\n", File(root, "gcode/w.gcode").readText())

        // The three strings are written to originalData/manifest.json as focalLen, offsetX and
        // offsetY, and the reply names the file.
        val manifest = page.ok("configureCorrectGcodeManifest", """[20,"12.5","1","-2"]""") as Map<*, *>
        assertEquals("manifest.json", manifest["manifestName"])
        assertEquals("""{"focalLen":"12.5","offsetX":"1","offsetY":"-2"}""",
            File(root, "originalData/manifest.json").readText().trim())
    }
}
