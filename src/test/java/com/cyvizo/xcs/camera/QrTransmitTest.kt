/*
 * Tests sending the corrected photo to a desktop named by a scanned QR code: checkQrCodeInfo
 * parses the code and, on a match, hands its data to PicTransmitFragment, which posts status steps
 * and PUTs the file. A LocalHttp server answers every path with 200 and "{}" and records each
 * request, so the test can check the upload's body and header and the status posts. The init block
 * runs before each test: it marks the active network as having internet, clears recorded scripts,
 * attaches a WebView to SensorsTrack and binds take-picture data whose last item, "SN-1", is the
 * machine a code must name.
 */
package com.cyvizo.xcs.camera

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.cyvizo.xcs.AppHost
import com.cyvizo.xcs.LocalHttp
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.rpc.AppHostActivity
import com.google.gson.JsonParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Sending the corrected photo to the desktop app named by a QR code, as the correction page does
 * with a stored code (QrCodeCheckHelper, then PicTransmitFragment); the desktop's status endpoint
 * and upload target run on 127.0.0.1. The corrected photo is a file the test writes, since the
 * engine stand-in corrects nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class QrTransmitTest {
    /**
     * Declared before the init block, so the activity exists when init uses it.
     */
    private val activity = Robolectric.buildActivity(AppHostActivity::class.java).setup().get()

    init {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the internet capability, so the app sees it as online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Cleared so the final check on AppHost.scripts only sees scripts from this test.
        AppHost.scripts.clear()
        SensorsTrack.instance.setWebView(WebView(activity).also { activity.setContentView(it) })
        // The last item, "SN-1", is the serial that the code's "sn" is compared with; a code for
        // "SN-2" is refused in the second test.
        CorrectHelper.bindTakePictureData(JsonParser.parseString("""[1200,900,"F1",10,10,[],"SN-1"]""").asJsonArray)
    }

    /**
     * A QR payload pointing both the status URL and the upload base URL at the local server.
     */
    private fun qr(http: LocalHttp, sn: String) = JSONObject(mapOf("uToken" to "tok", "url" to "${http.url}/status",
        "sn" to sn, "id" to "q1", "baseUrl" to "${http.url}/files")).toString()

    /**
     * Polls for up to 10 s, idling the main looper between checks so posted callbacks run; the
     * final assert makes a timeout fail the test.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    @Test
    fun theCorrectedPhotoIsUploadedAndTheDesktopToldEachStep() {
        // The upload reads from correctBufferFilePath, so the file has to exist there; three bytes
        // are enough to compare the PUT body.
        val photo = File(CorrectHelper.correctBufferFilePath()).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        LocalHttp().use { http ->
            http.on("/") { http.reply(it, 200, "{}".toByteArray()) }
            var sent: Boolean? = null
            // The first lambda is the refusal path (sent = false); the second gets the parsed data
            // and shows the transfer fragment with it.
            QrCodeCheckHelper.checkQrCodeInfo(activity, qr(http, "SN-1"), { sent = false }, { data ->
                PicTransmitFragment().apply {
                    arguments = Bundle().apply { putSerializable("uploadPicData", data) }
                    setOnResultListener { sent = it }
                }.show(activity.supportFragmentManager, "PicTransmitFragment")
            })
            // Three requests are expected: the PUT plus two status posts; the steps are compared
            // sorted, so their order does not matter.
            waitFor { sent != null && http.received.size >= 3 }
            assertEquals(true, sent)
            val put = http.received.single { it.method == "PUT" }
            // The upload goes under the code's base path, "/files", then
            // "/XcsApp/CameraLocation/".
            assertTrue(put.path, put.path.startsWith("/files/XcsApp/CameraLocation/"))
            assertEquals("tok", put.headers["utoken"])
            assertEquals(photo.readBytes().toList(), put.body.toList())
            val steps = http.received.filter { it.path == "/status" }.map { JSONObject(String(it.body)) }
            assertEquals(listOf("scaned", "upload-success"), steps.map { it.getString("status") }.sorted())
            val done = steps.single { it.getString("status") == "upload-success" }.getJSONObject("data")
            // The success step reports the full URL of the uploaded file, e.g. server URL plus the
            // PUT path.
            assertEquals("${http.url}${put.path}", done.getString("url"))
            assertEquals("SN-1", done.getString("sn"))
            // The page learns of the success through a script of type crossPlatformTransfer with
            // result success.
            waitFor { AppHost.scripts.any { it.contains("\"type\":\"crossPlatformTransfer\",\"result\":\"success\"") } }
        }
    }

    @Test
    fun aCodeOfAnotherMachineOrNotJsonIsRejected() {
        LocalHttp().use { http ->
            var rejected = 0
            // SN-2 is not the bound SN-1; both refusals happen during the calls and before any
            // request, so the count is 2 at once and the server saw nothing.
            QrCodeCheckHelper.checkQrCodeInfo(activity, qr(http, "SN-2"), { rejected++ }, { })
            QrCodeCheckHelper.checkQrCodeInfo(activity, "not json", { rejected++ }, { })
            assertEquals(2, rejected)
            assertTrue(http.received.isEmpty())
        }
    }
}
