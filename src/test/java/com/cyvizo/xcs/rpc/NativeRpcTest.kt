/*
 * Calls the "xnative" service through an XcsServicePage hosting AppHostActivity, then checks each
 * reply or side effect through Robolectric shadows: the language table under the app root, the
 * clipboard, started activities, vibration, network state and a finishing screen. Downloads are
 * served by a LocalHttp server in the test, and files land under the root that FileUtil reports.
 * Calls made with send expect no reply, so their effect is read afterwards, either directly or
 * through started(), which waits for the activity that the call launches.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Vibrator
import com.cyvizo.xcs.LocalHttp
import com.cyvizo.xcs.MBServiceXNativeType
import com.cyvizo.xcs.NewMainActivity
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xlink.core.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.Base64

/** "xnative" (NativeRpc with NativeRpcHandlerImpl) as the page calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeRpcTest {
    private val page = XcsServicePage(AppHostActivity::class.java) { listOf(MBServiceXNativeType(it) {}) }
    private val root = FileUtil.getAppRootPth(page.activity)

    private fun started(): Intent {
        // A launch can come after the reply, so this polls until the shadow records a started
        // activity; nextStartedActivity then consumes it, so the next call to started() waits for
        // the following launch.
        page.waitFor { shadowOf(page.activity).peekNextStartedActivity() != null }
        return shadowOf(page.activity).nextStartedActivity
    }

    @Test
    fun languageTypeLoadsTheTableTheTextsComeFrom() {
        // The table must exist before updateLanguageType, because the text for the dotted key
        // "app.hi" is looked up in it as {"app":{"hi":...}}.
        File(root, "language").mkdirs()
        File(root, "language/language.json").writeText("""{"app":{"hi":"你好"}}""")
        // Success is answered with the string "1", and the locale then reads as Chinese.
        assertEquals("1", page.call("xnative", "updateLanguageType", """["zh-CN"]""").data)
        assertTrue(LanguageUtil.isLocalLanguageChinese(page.activity))
        assertEquals("你好", page.call("xnative", "getLanguageText", """["app.hi"]""").data)
    }

    @Test
    fun pasteboardCopyThenPaste() {
        // Before any copy, the clipboard reports no content and paste answers an empty string
        // instead of a type/content map.
        assertEquals(false, page.call("xnative", "pasteboardHaveContent", "[]").data)
        assertEquals("", page.call("xnative", "pasteFromPasteboard", "[]").data)
        page.send("xnative", "copyToPasteboard", """["G1 X10"]""")
        assertEquals(true, page.call("xnative", "pasteboardHaveContent", "[]").data)
        assertEquals(mapOf("type" to "text", "content" to "G1 X10"), page.call("xnative", "pasteFromPasteboard", "[]").data)
    }

    @Test
    fun commonIntentInvokeSavesTheDataAndOpensItOnTheMainScreen() {
        // The file content is sent as Base64; the saved file must read back as the original
        // "hello".
        val b64 = Base64.getEncoder().encodeToString("hello".toByteArray())
        // The params are an action name plus a JSON string with escaped quotes carrying the data
        // and the file name.
        page.send("xnative", "commonIntentInvoke", """["downloadToOpen","{\"data\":\"$b64\",\"fileName\":\"note.txt\"}"]""")
        val intent = started()
        assertEquals(NewMainActivity::class.java.name, intent.component!!.className)
        // NewMainActivity gets the saved file's location in its "path" extra.
        assertEquals("hello", File(intent.getStringExtra("path")!!).readText())
    }

    @Test
    fun downloadAndOpenOrShareFetchTheFile() {
        LocalHttp().use { http ->
            http.on("/f") { http.reply(it, 200, "PDF1".toByteArray()) }
            val open = page.call("xnative", "downloadAndOpenFile", """["${http.url}/f/a.pdf","doc.pdf"]""")
            // Success is a map holding only code 0.0, and the file is saved under download/ with
            // the given name "doc.pdf", not the URL's a.pdf.
            assertEquals(mapOf("code" to 0.0), open.data)
            val main = started()
            assertEquals("$root/download/doc.pdf", main.getStringExtra("path"))
            assertEquals("PDF1", File("$root/download/doc.pdf").readText())

            // An empty file name falls back to the URL's last segment, so the shared file is saved
            // as download_share/b.txt.
            val share = page.call("xnative", "downloadAndShareFile", """["${http.url}/f/b.txt",""]""")
            assertEquals(mapOf("code" to 0.0), share.data)
            val send = started()
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("PDF1", File("$root/download_share/b.txt").readText())
        }
    }

    @Test
    fun downloadErrorsAnswerCodeMinusOne() {
        // The name "../x.pdf" is refused with the message "invalid file name", not with a
        // connection error from the closed port.
        val escape = page.call("xnative", "downloadAndOpenFile", """["${LocalHttp.closedPortUrl()}/a","../x.pdf"]""")
        assertEquals(mapOf("code" to -1.0, "msg" to "invalid file name"), escape.data)
        val refused = page.call("xnative", "downloadAndShareFile", """["${LocalHttp.closedPortUrl()}/a","a.txt"]""")
        // A refused connection also answers code -1; its message is left unchecked.
        assertEquals(-1.0, (refused.data as Map<*, *>)["code"])
        LocalHttp().use { http ->
            http.on("/gone") { http.reply(it, 404, "no such file".toByteArray()) }
            val gone = page.call("xnative", "downloadAndOpenFile", """["${http.url}/gone/a.pdf","gone.pdf"]""")
            // A non-success status is reported as "HTTP " followed by the status code.
            assertEquals(mapOf("code" to -1.0, "msg" to "HTTP 404"), gone.data)
        }
    }

    @Test
    fun feedbackNetStateAndUnknownMethod() {
        page.send("xnative", "generateImpactFeedback", "[]")
        val vibrator = page.activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The shadow vibrator records the length of the last vibration in milliseconds.
        assertEquals(30L, shadowOf(vibrator).milliseconds)

        val cm = page.activity.getSystemService(ConnectivityManager::class.java)!!
        // A capabilities object with no capabilities reads as offline; after
        // NET_CAPABILITY_INTERNET is added and the object is set again on the active network, the
        // answer turns true.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(false, page.call("xnative", "isNetConnection", "[]").data)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(true, page.call("xnative", "isNetConnection", "[]").data)
        // no Play Store here: the review flow cannot start
        assertEquals(false, page.call("xnative", "isAllowReviews", "[]").data)
        // An unknown method answers code 1.
        assertEquals(1, page.call("xnative", "noSuchMethod", "[]").code)
    }

    @Test
    fun deviceDisconnectClosesTheVideoCalibrationScreen() {
        // The video calibration screen exists before the calls; a true connect state leaves it
        // running and false finishes it, each answered with "1".
        val screen = Robolectric.buildActivity(VideoRecordAndPreviewActivity::class.java).create().get()
        assertEquals("1", page.call("xnative", "deviceDidConnect", "[true]").data)
        assertFalse(screen.isFinishing)
        assertEquals("1", page.call("xnative", "deviceDidConnect", "[false]").data)
        assertTrue(screen.isFinishing)
    }
}
