/*
 * Checks the windows and entry points beyond the main page: an editor window calling the main page
 * over the MainService AIDL interface, the screen-saver activity, the in-app browser in webViewFl,
 * a font shared in through ShareFileActivity, and the editor's own in-app browser. Each test
 * starts the app with AppHost first. Where a second window needs MainService, the test registers
 * it with the shadow application. The test then acts as the page, either by answering scripts from
 * AppHost.answers or by reading AppHost.scripts.
 */
package com.cyvizo.xcs

import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.cyvizo.xcs.screen.ScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class OtherPagesTest {
    /** MainService, bound as the system binds it for the editor and screen-saver windows. */
    private fun mainService(host: AppHost): IScreenSaver {
        // The same intent is used to get the binder and to register it, so a bindService with an
        // equal intent receives this binder.
        val intent = Intent(host.app, MainService::class.java)
        val binder = Robolectric.buildService(MainService::class.java).create().get().onBind(intent)
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(host.app, MainService::class.java), binder)
        // Calls on the returned interface reach the MainService built just above.
        return IScreenSaver.Stub.asInterface(binder)
    }

    @Test
    fun editorWindowCallsTheMainPageOverAidl() {
        val host = AppHost()
        val api = mainService(host)
        val replies = mutableListOf<String>()
        // Each callback is recorded as reply|callbackId|result; for answers sent as a file, the
        // result is replaced by the length of the file's text.
        api.registerCallback(object : IScreenSaverCallback.Stub() {
            override fun onReply(reply: String?, callbackId: String?, res: String?) {
                replies.add("$reply|$callbackId|$res")
            }
            override fun onReplyUri(reply: String?, callbackId: String?, replyFilePath: String?) {
                replies.add("$reply|$callbackId|file:" + File(replyFilePath!!).readText().length)
            }
        })
        api.callMainInterfaceMethod("editor.html", "getSize", "5", "{\"a\":1}")
        // Unlike the bridge form, this script double-quotes the names and passes params through
        // JSON.parse of a quoted string.
        val script = "window.mainInterfaceManager.invokeFunction(\"editor.html\",\"getSize\",JSON.parse(\"{\\\"a\\\":1}\"))"
        assertTrue(host.waitUntil { AppHost.answers.containsKey(script) })
        AppHost.answers.getValue(script).onReceiveValue("42")
        // This is checked right after the answer, without idling the looper.
        assertEquals(listOf("receiveAsyncResult|5|42"), replies)
        // Answers over 64 KB go through a file.
        api.callMainInterfaceMethod("editor.html", "getAll", "6", "")
        // Empty params become undefined in the script.
        val big = "window.mainInterfaceManager.invokeFunction(\"editor.html\",\"getAll\",undefined)"
        assertTrue(host.waitUntil { AppHost.answers.containsKey(big) })
        // 70,000 characters is more than 64 KB (65,536), so the answer goes through onReplyUri,
        // and the file must hold all 70,000 characters.
        AppHost.answers.getValue(big).onReceiveValue("x".repeat(70_000))
        assertEquals("receiveAsyncResult|6|file:70000", replies[1])
    }

    @Test
    fun screenSaverOpensWithThePagesInfoAndATapClosesIt() {
        val host = AppHost()
        // MainService is bound here only for the screen window; the returned interface is not
        // used.
        mainService(host)
        val info = """{"imageList":["localhost/a.jpg"],"appImageInterval":5,"customizeBtnText":"Go","themeColor":"#0050f4"}"""
        // The info is stored first and must come back unchanged as the "data" extra of the started
        // screen activity.
        host.callBridge("updateScreenSaverInfo", info)
        host.callBridge("showPage", "screen_save.html")
        host.waitUntil { shadowOf(host.activity).peekNextStartedActivity() != null }
        val started = shadowOf(host.activity).nextStartedActivity
        assertEquals(ScreenActivity::class.java.name, started.component!!.className)
        assertEquals(info, started.getStringExtra("data"))
        // The screen window is built from the exact intent the main activity started.
        val screen = Robolectric.buildActivity(ScreenActivity::class.java, started).setup().get()
        // A tap on the screen's root view must finish the screen activity and send a closePage
        // script to the main page.
        screen.findViewById<View>(R.id.screenFL)!!.performClick()
        assertTrue(screen.isFinishing)
        assertTrue(host.waitUntil { AppHost.scripts.any { it.contains("\"closePage\"") } })
    }
    @Test
    fun inAppBrowserOpensOverThePageAndBackClosesIt() {
        val host = AppHost()
        // The browser gets a URL the test never serves; only the loaded URL is checked.
        host.post("""{"id":8,"client":"web","service":"xnative","method":"openWebInApp","params":["http://127.0.0.1:9/help.html"]}""")
        host.reply(8)
        host.waitUntil { host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl)?.view != null }
        val browser = host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl) as com.cyvizo.xcs.fragment.WebViewFragment
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.webViewFl)!!.visibility)
        assertEquals("http://127.0.0.1:9/help.html", shadowOf(browser.webView).lastLoadedUrl)
        // A browser opened through xnative shows its header.
        assertEquals(View.VISIBLE, browser.view!!.findViewById<View>(R.id.header1)!!.visibility)
        // Back removes the browser fragment and hides its container.
        @Suppress("DEPRECATION") host.activity.onBackPressed()
        host.waitUntil { host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl) == null }
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.webViewFl)!!.visibility)
        // its close button hides the browser's container; the pages' container stays shown
        host.post("""{"id":11,"client":"web","service":"xnative","method":"openWebInApp","params":["http://127.0.0.1:9/help.html"]}""")
        host.reply(11)
        host.waitUntil { host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl)?.view != null }
        // The close button is tried on a freshly opened browser.
        host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl)!!.view!!.findViewById<View>(R.id.closeIv)!!.performClick()
        host.waitUntil { host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl) == null }
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.webViewFl)!!.visibility)
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.fragmentFl)!!.visibility)
        // custom-material opens it without its header, and closes it
        host.post("""{"id":9,"client":"web","service":"custom-material","method":"openWebView","params":["http://127.0.0.1:9/b.html"]}""")
        host.reply(9)
        host.waitUntil { host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl)?.view != null }
        val bare = host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl)!!.view!!
        // A browser opened through custom-material has its header hidden.
        assertEquals(View.GONE, bare.findViewById<View>(R.id.header)!!.visibility)
        // The reply to closeWebView is not awaited; the test waits for the fragment to go instead.
        host.post("""{"id":10,"client":"web","service":"custom-material","method":"closeWebView","params":[]}""")
        host.waitUntil { host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl) == null }
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.webViewFl)!!.visibility)
    }

    @Test
    fun sharedFontIsCopiedInAndThePageIsTold() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Clears the cached FileProvider state before the share, as AppHost does when it starts.
        clearFileProviderCache()
        // The content is 300 bytes counting up from 0 and wrapping past 127. The name contains a
        // space, so the later script also checks quoting.
        val font = File(app.filesDir, "My Font.ttf").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        // Storage permissions are granted before the share activity starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val share = Robolectric.buildActivity(ShareFileActivity::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(font))).setup().get()
        // ShareFileActivity passes the copied file's path on in the "path" extra of the activity
        // it starts.
        val toMain = shadowOf(share).nextStartedActivity
        val path = toMain.getStringExtra("path")!!
        assertEquals(File(com.cyvizo.xcs.util.FilePathUtil.getAppFontsFilePath(), "My Font.ttf").path, path)
        assertTrue(font.readBytes().contentEquals(File(path).readBytes()))
        // The app was not running: it starts with the path and hands it to the page once the page has loaded, once.
        val host = AppHost(path)
        host.callBridge("mainWindowLoaded")
        // mainWindowLoaded is called twice, but the path must be handed over only once.
        host.callBridge("mainWindowLoaded")
        // JSONObject.quote turns the path into a quoted string literal, escaping characters where
        // needed.
        val script = "window.openApi.loadMaterial(${org.json.JSONObject.quote(path)})"
        assertTrue(AppHost.scripts.filter { it.contains("loadMaterial") }.toString(), host.waitUntil { script in AppHost.scripts })
        assertEquals(1, AppHost.scripts.count { it == script })
        // NewMainActivity is singleTask: the running one gets the intent and hands the path to the page.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.activity, toMain)
        // The new intent to the running activity hands the same path over again, so the identical
        // script must appear a second time.
        assertTrue(host.waitUntil { AppHost.scripts.count { it == script } == 2 })
    }

    @Test
    fun editorWindowBackPressClosesItsInAppBrowser() {
        mainService(AppHost())
        // The editor activity is built with type 1 in its intent.
        val editor = Robolectric.buildActivity(com.cyvizo.xcs.editor.EditorActivity::class.java,
            Intent().putExtra("type", 1)).setup().get()
        // openWebInApp is called on the activity directly, and idling the looper commits the
        // fragment.
        editor.openWebInApp("http://127.0.0.1:9/help.html")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.webViewFl) != null)
        // Back in the editor removes its in-app browser fragment.
        @Suppress("DEPRECATION") editor.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, editor.supportFragmentManager.findFragmentById(R.id.webViewFl))
    }
}
