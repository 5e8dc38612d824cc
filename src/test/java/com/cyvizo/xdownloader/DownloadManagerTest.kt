/*
 * Runs the "download" service against an in-process HttpServer. The server serves 100,000 seeded
 * random bytes, answers a "Range" header with a 206, and records every Range header it receives. A
 * slow flag throttles the body so that pause and cancel land mid-transfer. The page double
 * collects replies and events; the tests check the finished bytes and part count, that a resume
 * asks only for missing bytes, that an abort deletes the file, and that a 404 is reported as an
 * error.
 */
package com.cyvizo.xdownloader

import android.app.Application
import com.cyvizo.mbservice.download.DownloadError
import com.cyvizo.mbservice.download.DownloadSuccess
import com.cyvizo.mbservice.download.MBServiceDownloadType
import com.cyvizo.xlink.PageTestDouble
import com.sun.net.httpserver.HttpServer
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
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/** The "download" service (xdownloader.DownloadManager) against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadManagerTest {
    /**
     * Seed 1 makes the content the same on every run.
     */
    private val content = Random(1).nextBytes(100_000)
    /**
     * Handler threads append to it while the test thread reads it.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    /**
     * The test thread writes it while the handler threads read it.
     */
    @Volatile
    private var slow = false

    /** Serves content, honouring "Range: bytes=a-b" as a 206. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/file.bin") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            var from = 0
            var to = content.size - 1
            if (range != null) {
                ranges.add(range)
                // "bytes=500-" splits into "500" and "", so the end stays at the last byte.
                // "bytes=0-0" gives from 0 to 0, one byte, with Content-Range "bytes 0-0/100000".
                val (a, b) = range.removePrefix("bytes=").split("-")
                from = a.toInt()
                // The requested end is clamped to the last index, 99999.
                if (b.isNotEmpty()) to = minOf(b.toInt(), to)
                exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${content.size}")
            }
            // The declared length is exactly the number of bytes the loop below writes.
            exchange.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
            try {
                exchange.responseBody.use { out ->
                    for (start in from..to step 1000) {
                        out.write(content, start, minOf(1000, to - start + 1))
                        out.flush()
                        // At 20 ms per chunk, the whole 100,000-byte body takes about 2 s to send,
                        // which leaves room to pause or cancel.
                        if (slow) Thread.sleep(20)
                    }
                }
            } catch (e: Exception) {
                // the client went away (pause or cancel)
            }
        }
        // A length of -1 sends the 404 with no body.
        createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        // A thread pool lets ranged parts be served in parallel rather than one at a time on the
        // dispatcher thread.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    /**
     * The port the system picked for port 0 is read back here.
     */
    private val base = "http://127.0.0.1:${server.address.port}"
    private val page = PageTestDouble { listOf(MBServiceDownloadType()) }
    private val target = File(page.activity.filesDir, "dl/file.bin")

    @After
    fun stop() = server.stop(0)

    private fun start(url: String): String {
        val reply = page.call("download", "downloadFile", """{"url":"$url","savePath":"${target.absolutePath}"}""")
        // Code 0 means the download was accepted; otherwise the reply's message is shown in the
        // failure.
        assertEquals(reply.message, 0, reply.code)
        // The reply's data is the task id used by the later calls and events.
        return reply.data as String
    }

    private fun eventsOf(method: String) = page.events.filter { it.service == "download" && it.method == method }

    @Test
    fun fileArrivesInRangedPartsWithProgress() {
        val taskId = start("$base/file.bin")
        page.waitFor { eventsOf("downloadSuccess").isNotEmpty() }
        assertEquals(DownloadSuccess(taskId), eventsOf("downloadSuccess").single().data)
        assertArrayEquals(content, target.readBytes())
        // the first byte to learn the size, then five parts
        assertEquals(6, ranges.size)
        assertTrue(eventsOf("downloadProgress").size > 1)
    }

    @Test
    fun pausedDownloadResumesWhereItStopped() {
        slow = true
        val taskId = start("$base/file.bin")
        // More than ten progress events ensures the pause arrives mid-transfer.
        page.waitFor { eventsOf("downloadProgress").size > 10 }
        page.call("download", "pauseDownload", """{"taskId":"$taskId"}""")
        // Gives the in-flight parts time to stop before the count is taken.
        Thread.sleep(300)
        // Requests recorded from this index on belong to the resume.
        val requestsBeforeResume = ranges.size
        slow = false
        page.call("download", "resumeDownload", """{"taskId":"$taskId"}""")
        page.waitFor { eventsOf("downloadSuccess").isNotEmpty() }
        assertArrayEquals(content, target.readBytes())
        // resumed parts ask only for what they are missing
        assertTrue(ranges.drop(requestsBeforeResume).none { it.startsWith("bytes=0-") })
    }

    @Test
    fun cancelStopsAndRemovesTheFile() {
        slow = true
        val taskId = start("$base/file.bin")
        page.waitFor { eventsOf("downloadProgress").isNotEmpty() }
        page.call("download", "abortDownload", """{"taskId":"$taskId"}""")
        page.waitFor { !target.exists() }
        // Waits a little longer so that a late writer recreating the file would be caught.
        Thread.sleep(300)
        assertFalse(target.exists())
        assertTrue(eventsOf("downloadSuccess").isEmpty())
    }

    @Test
    fun serverErrorIsReported() {
        val taskId = start("$base/missing")
        page.waitFor { eventsOf("downloadError").isNotEmpty() }
        // The error carries the task id and the status text "HTTP 404".
        assertEquals(DownloadError(taskId, "HTTP 404"), eventsOf("downloadError").single().data)
    }
}
