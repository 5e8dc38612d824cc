/*
 * Checks the "native" bridge for app info, system queries, intents it starts, status bar and
 * locale changes, network-state events and parameter errors. Each call goes through Page, and the
 * effects are read back from shadows of the activity, package manager and connectivity manager.
 */
package com.cyvizo.mbservice.native_

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.cyvizo.mbservice.Page
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceNativeTest {
    private val page by lazy { Page(MBServiceNativeType()) }

    @Test
    fun appAndSystemUtilitiesAnswerThePage() {
        // The build sets the version; the test's package has none.
        shadowOf(page.activity.packageManager).getInternalMutablePackageInfo(page.activity.packageName).versionName = "1.0"
        // Serialized with Gson, since the data type is not asserted, only that a versionCode field
        // is present.
        val info = Gson().toJson(page.call("native", "getAppInfo").data)
        assertTrue(info, info.contains("versionCode"))
        assertEquals("/system/fonts", page.call("native", "getSystemFontPath").data)
        // The test environment's default network reports as connected.
        assertEquals(true, page.call("native", "isNetConnected").data)

        // The URL is never fetched; only the VIEW intent that carries it is checked.
        assertEquals(0, page.call("native", "openBrowser", """{"url":"http://127.0.0.1:1/page"}""").code)
        val browser = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://127.0.0.1:1/page", browser.dataString)

        assertEquals(0, page.call("native", "jumpGooglePlayPage").code)
        // The Play page address must end with id= and this app's package name.
        assertTrue(shadowOf(page.activity).nextStartedActivity.dataString!!.endsWith("id=" + page.activity.packageName))

        // The color is a signed ARGB int, and the same value is expected back from
        // window.statusBarColor.
        assertEquals(0, page.call("native", "setStatusBar", """{"color":-16711936,"isLightStatusBars":true}""").code)
        // Polled because the change reaches the window asynchronously.
        page.await { page.activity.window.statusBarColor == -16711936 }
        assertEquals(0, page.call("native", "reloadData").code)
        assertEquals(0, page.call("native", "updateLanguageType", """{"language":"zh-CN"}""").code)
        // "zh-CN" must become Locale.CHINA as the first locale of the activity's configuration.
        assertEquals(java.util.Locale.CHINA, page.activity.resources.configuration.locales[0])
    }

    @Test
    fun networkStateChangesReachThePageAsEvents() {
        // Registers network callbacks with the connectivity manager; the shadow exposes them so
        // the test can fire them.
        assertEquals(0, page.call("native", "startListeningNetworkState").code)
        val cm = page.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        // Lost then available, so the events must arrive in that order as false then true.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Runs the main-looper tasks the callbacks posted, without which no event would reach the
        // page yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), page.events.filter { it.service == "native" && it.method == "networkStateChange" }.map { it.data })
    }

    @Test
    fun badParamsAreAnsweredWithErrors() {
        assertTrue(page.call("native", "openBrowser", """{"other":1}""").message!!.endsWith("There is no param named url!"))
        // The literal JSON null, not a missing field, gets the "Params is null" answer.
        assertTrue(page.call("native", "setStatusBar", "null").message!!.endsWith("Params is null"))
        assertTrue(page.call("native", "nope").message!!.contains("nope"))
    }
}
