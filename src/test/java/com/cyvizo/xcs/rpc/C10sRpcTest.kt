/*
 * Drives the custom_things service through a test page against a LocalHttp server to check the
 * package update flow. A package request is answered with JSON listing file URLs on the same
 * server. The service downloads them, stores them under customthings/<store> and reports progress
 * and a final result as page events. Each test registers its routes first, then starts the update,
 * then polls those events until a result or a cancel code appears.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.LocalHttp
import com.cyvizo.xcs.MbServiceC10sType
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xlink.core.util.FileUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** custom_things updatePackageData / cancelUpdatePackageData against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class C10sRpcTest {
    private val page = XcsServicePage(AppCompatActivity::class.java) { listOf(MbServiceC10sType(it)) }
    private val server = LocalHttp()
    /**
     * 50,000 bytes cycling through 0..250, so a truncated or reordered download would not match
     * byte for byte.
     */
    private val bytes = ByteArray(50_000) { (it % 251).toByte() }

    @After
    fun tearDown() = server.close()

    /**
     * The reply lists one file on this server and one deleted URL; packageId 7 and the package
     * object are what the result and data.txt are checked against.
     */
    private fun packageReply(path: String, file: String) = server.on(path) {
        server.reply(it, 200, """{"code":0,"data":{"packageId":7,"fileUrls":["${server.url}$file"],
            "deletedUrls":["old.png"],"package":{"name":"P"}}}""".toByteArray())
    }

    private fun callbacks() = page.events.map { it.data as Map<*, *> }

    /** Starts an update and waits for its result callback. */
    private fun update(path: String, store: String): Map<*, *> {
        assertEquals(true, page.call("custom_things", "updatePackageData", """["${server.url}$path","tok","$store","7"]""").data)
        // Progress events may come first, so this waits for the result event, and single then
        // requires exactly one.
        assertTrue(page.waitFor { callbacks().any { it["type"] == "result" } })
        return callbacks().single { it["type"] == "result" }
    }

    @Test
    fun packageFilesAreDownloadedAndTheDataKept() {
        server.on("/files/a.png") { server.reply(it, 200, bytes) }
        packageReply("/pkg", "/files/a.png")
        val result = update("/pkg", "42")
        assertEquals(0.0, result["code"])
        assertEquals(mapOf("packageId" to 7.0, "deletedUrls" to listOf("old.png")), result["data"])
        val asked = server.received.first()
        // The third and fourth call parameters become storeId and packageId in the query, and the
        // token goes into the utoken header.
        assertEquals("storeId=42&packageId=7", asked.query)
        assertEquals("tok", asked.headers["utoken"])
        val dir = File(FileUtil.getAppRootPth(page.activity), "customthings/42")
        assertArrayEquals(bytes, dir.listFiles()!!.single { it.name.endsWith(".png") }.readBytes())
        assertEquals("{\"name\":\"P\"}", File(dir, "data.txt").readText())
        assertTrue(callbacks().any { it["type"] == "progress" })
    }

    @Test
    fun failuresAndCancelEndWithACode() {
        server.on("/bad") { server.reply(it, 500, ByteArray(0)) }
        // A 500 reply on the package request ends the update with a result code of -1.
        assertEquals(-1.0, update("/bad", "41")["code"])

        page.events.clear()
        server.on("/slow") { ex ->
            ex.sendResponseHeaders(200, bytes.size * 20L)
            repeat(20) { ex.responseBody.write(bytes); ex.responseBody.flush(); Thread.sleep(200) }
        }
        packageReply("/pkg", "/slow")
        page.post("custom_things", "updatePackageData", """["${server.url}/pkg","tok","43","7"]""")
        assertTrue(page.waitFor { callbacks().any { it["fileProgress"] != null } })
        page.send("custom_things", "cancelUpdatePackageData", "[]")
        assertTrue(page.waitFor { callbacks().any { it["code"] == -2.0 } })
    }
}
