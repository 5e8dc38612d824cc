package com.cyvizo.xcs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.cyvizo.xcs.aoa.UsbService
import com.cyvizo.xcs.fragment.MainWebViewFragment
import com.cyvizo.xcs.web.LiveService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the app the way Android does under Robolectric (the manifest's application class, then
 * the launcher activity) and plays the page: it posts request JSON to the main page's LinkNative
 * bridge and collects every script the app asks the WebView to run (replies and events arrive as
 * window.openApi.linkNativeCallBack(...)). Run with @Config(shadows = [AppHost.RecordingWebView::class]).
 */
class AppHost(launchPath: String? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: NewMainActivity
    val page: MainWebViewFragment

    init {
        scripts.clear()
        answers.clear()
        stopServer()
        // The page registry lives for the process; a new app start in the same test JVM begins empty.
        (WebViewFragmentManager::class.java.getDeclaredField("fragmentMap").apply { isAccessible = true }
            .get(WebViewFragmentManager) as MutableMap<*, *>).clear()
        clearFileProviderCache()
        // The USB service the activity binds is the app's own, bound as the system would bind it.
        val usb = Robolectric.buildService(UsbService::class.java).create().get()
        val usbIntent = Intent(app, UsbService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            usbIntent, ComponentName(app, UsbService::class.java), usb.onBind(usbIntent)
        )
        // The local web server's service: the system calls its onBind when the activity binds it.
        val live = Robolectric.buildService(LiveService::class.java).create().get()
        server = live
        val liveIntent = Intent(app, LiveService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            liveIntent, ComponentName(app, LiveService::class.java), null
        )
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (launchPath != null) launch.putExtra("path", launchPath)
        val cls = Class.forName(launch.component!!.className).asSubclass(NewMainActivity::class.java)
        activity = Robolectric.buildActivity(cls, launch).setup().get()
        var liveBound = false
        waitUntil(30_000) {
            if (!liveBound && shadowOf(app).boundServiceConnections.size >= 2) {
                liveBound = true
                live.onBind(liveIntent)
            }
            activity.supportFragmentManager.findFragmentByTag("index.html")?.view != null
        }
        page = activity.supportFragmentManager.findFragmentByTag("index.html") as MainWebViewFragment
        // The app's crash handler ends the process, and one test JVM runs all the tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Screens asked for at start (the overlay-permission settings page) stay unanswered.
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        while (shadowOf(activity).nextStartedActivity != null) Unit
    }

    /** The object the page reaches as window.LinkNative. */
    val bridge: Any get() = shadowOf(page.webView).getJavascriptInterface("LinkNative")

    /** Calls a LinkNative method as the page's script would (on a binder thread there, here on this one). */
    fun callBridge(method: String, vararg args: String): Any? =
        bridge.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray())
            .apply { isAccessible = true }.invoke(bridge, *args)

    fun post(json: String) {
        callBridge("postMessage", json)
    }

    /** The linkNativeCallBack payloads the app has sent to the page so far. */
    fun callbacks(): List<String> = scripts.filter { it.contains("window.openApi.linkNativeCallBack(") }
        .map { it.substringAfterLast("window.openApi.linkNativeCallBack(").removeSuffix(")") }

    fun waitUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The reply to request [id]: waits for it, fails when none came. */
    fun reply(id: Int, ms: Long = 15_000): String {
        val key = "\"id\":$id,"
        waitUntil(ms) { callbacks().any { it.contains("\"type\":\"response\"") && it.contains(key) } }
        return callbacks().first { it.contains("\"type\":\"response\"") && it.contains(key) }
    }

    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts.add(script)
            if (callback != null) answers[script] = callback
            super.evaluateJavascript(script, callback)
        }
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        private var server: LiveService? = null

        /** Stops the local server an earlier app start in this JVM left on its port. */
        fun stopServer() {
            server?.onDestroy()
            server = null
        }

        /** What the page would answer to a script: the WebView's result callbacks, by script. */
        val answers = java.util.concurrent.ConcurrentHashMap<String, ValueCallback<String>>()
    }
}
