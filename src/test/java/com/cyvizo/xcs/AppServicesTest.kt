package com.cyvizo.xcs

import android.Manifest
import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xlink.core.util.FileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppServicesTest {
    private val page = XcsServicePage(FragmentActivity::class.java) { act ->
        listOf(
            MBServiceXFontType(act),
            MBServiceXPermissionType(act),
            MbLogType(act),
            MbServiceC10sType(act),
            MBServiceOSType(act)
        )
    }

    @Test
    fun xfontListsTheFontFilesOfALocation() {
        val dir = File(page.activity.filesDir, "fonts").apply { mkdirs() }
        File(dir, "a.ttf").writeText("x")
        File(dir, "b.OTF").writeText("x")
        File(dir, "notes.txt").writeText("x")
        val reply = page.call("xfont", "getC10sCustomFonts", """["${dir.absolutePath}"]""")
        assertEquals(0, reply.code)
        val fonts = (reply.data as List<*>).map { it.toString() }.sorted()
        assertEquals(
            listOf("a.ttf", "b.OTF").map { "${FilePathHelper.baseUrl}/${File(dir, it).absolutePath}" },
            fonts
        )
    }

    @Test
    fun xfontWithoutALocationAnswersAnError() {
        val reply = page.call("xfont", "getC10sCustomFonts", "[]")
        assertEquals(1, reply.code)
    }

    @Test
    fun xpermissionGrantAnswersTheSystemsResult() {
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val granted = page.call("xpermission", "grantLocationPermission", "[]")
        assertEquals(true, granted.data)
        assertEquals(true, page.call("xpermission", "isGrantedInternetPermission", "[]").data)
    }

    @Test
    fun xpermissionUnknownMethodAnswersAnError() {
        val reply = page.call("xpermission", "grantNothing", "[]")
        assertEquals(1, reply.code)
        assertTrue(reply.message!!.contains("grantNothing"))
    }

    @Test
    fun xlogZipsTheLogCache() {
        val root = FileUtil.getAppRootPth(page.activity)
        File(root, "logCache.txt").writeText("page log")
        val reply = page.call("xlog", "compressLog", "[]")
        val zip = File(reply.data as String)
        assertTrue(zip.exists())
        ZipFile(zip).use { z ->
            assertEquals("page log", z.getInputStream(z.getEntry("logs/logCache.txt")).reader().readText())
        }
    }

    @Test
    fun customThingsSetAppThemeKeepsTheMode() {
        page.send("custom_things", "setAppTheme", """["dark"]""")
        assertEquals("dark", SPUtil.getInstance(page.activity).getString("darkMode", ""))
        assertTrue(page.responses.isEmpty())
    }

    @Test
    fun osAnswersThePlatform() {
        assertEquals("Android", page.call("os", "getPlatform", "[]").data)
    }
}
