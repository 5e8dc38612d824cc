/*
 * Tests the "xapp" service through XcsServicePage hosted in AppHostActivity: each call sends one
 * request and checks the reply's data or code. Of the three callbacks the service gets, the first
 * records page paths and the second counts reloads, so the tests check both the answer and its
 * effect on the host.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.MBServiceXAppType
import com.cyvizo.xcs.R
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xcs.util.AppLifecycleHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An AppCompat host as the main screen is. */
class AppHostActivity : AppCompatActivity() {
    /**
     * The theme is set before super.onCreate, so the AppCompat host already has its theme when it
     * sets itself up.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        setTheme(R.style.Theme_Xcsappandroid)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppRpcTest {
    /**
     * Declared before page, so the lambda that page's constructor runs can use them.
     */
    private val paths = mutableListOf<String>()
    private var reloads = 0
    private val page = XcsServicePage(AppHostActivity::class.java) { act ->
        listOf(MBServiceXAppType(act, { paths.add(it) }, { reloads++ }, {}))
    }

    @Test
    fun xappAnswersTheShellQuestionsAndDrivesTheHost() {
        assertEquals(true, page.call("xapp", "pagePathChange", """["/pages/home"]""").data)
        assertEquals(listOf("/pages/home"), paths)
        assertEquals(true, page.call("xapp", "reloadData", "[]").data)
        assertEquals(1, reloads)
        // The reply is FilePathHelper.baseUrl with a trailing slash.
        assertEquals(FilePathHelper.baseUrl + "/", page.call("xapp", "getFetchFileHost", "[]").data)
        assertEquals("Android", page.call("xapp", "getOsPlatform", "[]").data)
        // The SDK level comes back as a Double, as numbers do in these replies.
        assertEquals(Build.VERSION.SDK_INT.toDouble(), page.call("xapp", "getOsVersion", "[]").data)
        assertEquals("xcs-mobile-android", page.call("xapp", "appContentId", "[]").data)
        val version = page.activity.packageManager.getPackageInfo(page.activity.packageName, 0)
        // versionName can be null; the service then answers an empty string.
        assertEquals(version.versionName ?: "", page.call("xapp", "getAppVersion", "[]").data)

        assertEquals(true, page.call("xapp", "openBrowser", """["https://example.org/help"]""").data)
        // openBrowser answers true; the ACTION_VIEW intent it starts is checked next.
        page.waitFor { shadowOf(page.activity).peekNextStartedActivity() != null }
        val browser = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.org/help", browser.dataString)
    }

    @Test
    fun executeOncePerAppLifecycleAnswersFalseOnlyTheFirstTime() {
        // Reset first, so the first call in this test counts as the first of the lifecycle: false,
        // then true.
        AppLifecycleHelper.resetExecuteOncePerAppLifecycle(page.activity)
        assertEquals(false, page.call("xapp", "executeOncePerAppLifecycle", "[]").data)
        assertEquals(true, page.call("xapp", "executeOncePerAppLifecycle", "[]").data)
    }

    @Test
    fun badParametersAndUnknownMethodsAnswerAnError() {
        // A missing argument, a colour that cannot be parsed and an unknown method each answer
        // code 1; for the unknown one the message names the method.
        assertEquals(1, page.call("xapp", "pagePathChange", "[]").code)
        assertEquals(1, page.call("xapp", "setStatusBar", """["not a colour", true]""").code)
        val unknown = page.call("xapp", "noSuchMethod", "[]")
        assertEquals(1, unknown.code)
        assertTrue(unknown.message!!.contains("noSuchMethod"))
    }
}
