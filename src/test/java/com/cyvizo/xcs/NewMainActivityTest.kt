/*
 * Starts the real app through AppHost and checks the main page's bridge: one request over
 * postMessage, then a run of direct LinkNative calls. After each call the test idles the main
 * looper until the view or script that call should produce appears. AppHost.answers and
 * AppHost.scripts let the test stand in for the page's JavaScript when the app asks the page for a
 * value.
 */
package com.cyvizo.xcs

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class NewMainActivityTest {

    @Test
    fun launcherStartsTheMainPageAndItsBridgeAnswers() {
        val host = AppHost()
        // AppHost starts the manifest's application class, which must be AppApplication here.
        assertTrue(host.app is AppApplication)
        assertTrue(host.page.isAdded)
        // reply(7) looks for id 7 among the callbacks.
        host.post("""{"id":7,"client":"web","service":"xapp","method":"getAppVersion","params":[]}""")
        val reply = host.reply(7)
        assertTrue(reply, reply.contains("\"service\":\"xapp\""))
        assertTrue(reply, reply.contains("\"method\":\"getAppVersion\""))
        assertTrue(reply, reply.contains("\"code\":0"))
    }

    @Test
    fun bridgeCallsOfTheMainPage() {
        val host = AppHost()
        // callBridge may return null, so both sides fall back to an empty string.
        assertEquals(host.app.packageManager.getPackageInfo(host.app.packageName, 0).versionName ?: "", host.callBridge("getAppVersion") ?: "")
        val mainPath = host.callBridge("getAppMainPath") as String
        assertTrue(mainPath.endsWith("/main"))
        // the bundled page was copied there at first start, and the page loaded is that copy
        assertEquals("file://$mainPath/index.html", shadowOf(host.page.webView).lastLoadedUrl)
        assertTrue(java.io.File(mainPath, "index.html").isFile)
        assertNotNull(host.callBridge("getAPPHomePath"))
        // mainWindowLoaded hides the loading layer and the progress layer over the page
        host.callBridge("mainWindowLoaded")
        // Bridge calls post their work. waitUntil idles the main looper until the change lands,
        // and the assertion after it states the failure plainly.
        host.waitUntil { host.activity.progressFl.visibility == View.GONE }
        assertEquals(View.GONE, host.activity.progressFl.visibility)
        // The loading layout is taken out of the view tree, not only hidden.
        assertEquals(null, host.activity.findViewById<View>(R.id.loadingLayout))
        // showPage opens a second page fragment in fragmentFl, finishPage removes it
        host.callBridge("showPage", "sub.html")
        // showPage works through the fragment manager, so the test waits until a fragment tagged
        // sub.html exists.
        host.waitUntil { host.activity.supportFragmentManager.findFragmentByTag("sub.html") != null }
        assertNotNull(host.activity.supportFragmentManager.findFragmentById(R.id.fragmentFl))
        host.callBridge("finishPage", "sub.html")
        host.waitUntil { host.activity.supportFragmentManager.findFragmentByTag("sub.html") == null }
        assertEquals(null, host.activity.supportFragmentManager.findFragmentByTag("sub.html"))
        // the page's loading spinner comes and goes with playAnimation / stopAnimation("loading")
        host.callBridge("playAnimation", "loading")
        host.waitUntil { host.page.progressBar.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, host.page.progressBar.visibility)
        host.callBridge("stopAnimation", "loading")
        host.waitUntil { host.page.progressBar.visibility == View.GONE }
        assertEquals(View.GONE, host.page.progressBar.visibility)
        // callMainInterfaceMethod asks the main page and hands its answer to window.receiveAsyncResult
        host.callBridge("callMainInterfaceMethod", "screen_save.html", "getSize", "9", "{}")
        // The arguments were page, method, callback id 9 and params. This string must match the
        // evaluated script exactly, because answers is keyed by the script text.
        val ask = "window.mainInterfaceManager.invokeFunction('screen_save.html','getSize',{})"
        assertTrue(host.waitUntil { AppHost.answers.containsKey(ask) })
        // Acting as the page, the test answers 42, and the app must then call receiveAsyncResult
        // with id 9 and that value.
        AppHost.answers.getValue(ask).onReceiveValue("42")
        assertTrue(host.waitUntil { "window.receiveAsyncResult(9,42)" in AppHost.scripts })
        // playVideo shows the player over the page
        host.callBridge("playVideo", "/localhost/media/a.mp4")
        // playVideo also posts its work, so the player's visibility is awaited before it is
        // checked.
        host.waitUntil { host.activity.videoPv.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, host.activity.videoPv.visibility)
    }
}
