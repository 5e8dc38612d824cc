/*
 * Drives the xlink core services "os", "xping" and "xfont" through PageTestDouble. The page
 * builder first sets the global XCSContext.applicationContext from the double's activity, then
 * creates the three service types. The tests cover the platform name, local IP and font folder, a
 * one-off and a heartbeat ping to loopback, and which files in the app's fonts folder are listed.
 */
package com.cyvizo.xlink.core.rpc

import android.app.Application
import com.cyvizo.xcs.MBServiceOSType
import com.cyvizo.xcs.MBServiceXFontType
import com.cyvizo.xcs.MBServiceXPingType
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xlink.PageTestDouble
import com.cyvizo.xlink.core.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The xlink core services "os", "xping" and "xfont" through MiddleCenter. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreRpcTest {
    /**
     * The lambda runs once, in PageTestDouble's init, for each test instance.
     */
    private val page = PageTestDouble {
        XCSContext.applicationContext = it.application
        listOf(MBServiceOSType(it), MBServiceXPingType(it), MBServiceXFontType(it))
    }

    @Test
    fun osAnswersPlatformAddressAndFontFolder() {
        assertEquals("Android", page.call("os", "getPlatform", "[]").data)
        val ip = page.call("os", "getLocalIp", "[]").data as String
        // "" on a machine that has no address besides loopback
        assertTrue(ip, ip.isEmpty() || ip.matches(Regex("""\d+\.\d+\.\d+\.\d+""")))
        assertEquals("/system/fonts", page.call("os", "getFontPaths", "[]").data)
    }

    @Test
    fun pingChecksLoopbackOnceAndAsHeartbeat() {
        assertEquals(true, page.call("xping", "pingOnceCheck", """["127.0.0.1"]""").data)
        assertEquals(true, page.call("xping", "pingHeartCheck", """["127.0.0.1"]""").data)
        // The heartbeat result arrives as an event, not a reply, so the test waits for it
        // separately.
        page.waitFor { page.events.any { it.service == "xping" && it.method == "pingHeartCheck" } }
        assertEquals(true, page.events.first { it.method == "pingHeartCheck" }.data)
        assertEquals(true, page.call("xping", "stopHeartCheck", "[]").data)
        // With no address given, pingOnceCheck answers with code 1.
        assertEquals(1, page.call("xping", "pingOnceCheck", "[]").code)
    }

    @Test
    fun localFontsAreListedAsUrls() {
        val fonts = File(FileUtil.getAppRootPth(page.activity.application) + "/fonts").apply { mkdirs() }
        File(fonts, "a.ttf").writeText("font")
        File(fonts, "notes.txt").writeText("text")
        val urls = page.call("xfont", "getLocalFonts", "[]").data as List<*>
        // Only a.ttf is listed, not notes.txt. On Unix the absolute path already starts with "/",
        // so the expected URL reads "/localhost//…/fonts/a.ttf".
        assertEquals(listOf("/localhost" + File.separator + File(fonts, "a.ttf").absolutePath), urls)
    }
}
