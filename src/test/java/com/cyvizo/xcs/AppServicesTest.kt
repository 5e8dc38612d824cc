/*
 * Drives five service types through an XcsServicePage hosted by AppHostActivity. Each test sends
 * one service/method/params request and checks the answer or what changed on the Android side.
 * page.call returns the reply itself, page.post returns a request id whose answer shows up later
 * in page.responses, and page.send is used where no answer is expected. The permission tests
 * finish the exchange by hand: they wait for the system request, deliver
 * onRequestPermissionsResult, then wait for the response. File tests first write into the
 * activity's own directories what the service is to read.
 */
package com.cyvizo.xcs

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import com.cyvizo.xcs.rpc.AppHostActivity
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

/**
 * application = Application::class makes Robolectric start a plain Application instead of the
 * manifest's application class, so the app's own start-up does not run in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppServicesTest {
    /**
     * The factory gets the hosting activity, because each service type is built around it.
     */
    private val page = XcsServicePage(AppHostActivity::class.java) { act ->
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
        // There are two font files with differently cased extensions and one text file, so the
        // answer must hold the .ttf and the .OTF but not the .txt.
        val dir = File(page.activity.filesDir, "fonts").apply { mkdirs() }
        File(dir, "a.ttf").writeText("x")
        File(dir, "b.OTF").writeText("x")
        File(dir, "notes.txt").writeText("x")
        // The params are a JSON array whose one element is the folder to list.
        val reply = page.call("xfont", "getC10sCustomFonts", """["${dir.absolutePath}"]""")
        assertEquals(0, reply.code)
        // The list is sorted because the order a folder is listed in is not fixed. Each expected
        // entry is FilePathHelper.baseUrl, a slash, then the file's absolute path.
        val fonts = (reply.data as List<*>).map { it.toString() }.sorted()
        assertEquals(
            listOf("a.ttf", "b.OTF").map { "${FilePathHelper.baseUrl}/${File(dir, it).absolutePath}" },
            fonts
        )
    }

    @Test
    fun xfontWithoutALocationAnswersAnError() {
        // An empty params array names no location, and the service answers that with code 1.
        val reply = page.call("xfont", "getC10sCustomFonts", "[]")
        assertEquals(1, reply.code)
    }

    @Test
    fun xpermissionGrantAsksTheSystemAndAnswersItsResult() {
        // post returns the request id at once; the answer comes only after the permission result
        // below is delivered.
        val id = page.post("xpermission", "grantCameraPermission", "[]")
        page.waitFor { shadowOf(page.activity).lastRequestedPermission != null }
        val asked = shadowOf(page.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The permission is granted in the shadow before the result is delivered, so a later check
        // of the permission also finds it granted.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        page.waitFor { page.responses.any { it.id == id } }
        assertEquals(true, page.responses.single { it.id == id }.data)
    }

    @Test
    fun xpermissionDeniedOnceAnswersFalse() {
        // a denial the system may ask again about is still an answer
        shadowOf(page.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val id = page.post("xpermission", "grantCameraPermission", "[]")
        page.waitFor { shadowOf(page.activity).lastRequestedPermission != null }
        val asked = shadowOf(page.activity).lastRequestedPermission
        // Only a denial is delivered and the permission is never granted, so the answer's data
        // must be false.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        page.waitFor { page.responses.any { it.id == id } }
        assertEquals(false, page.responses.single { it.id == id }.data)
    }

    @Test
    fun xlogZipsTheLogCache() {
        val root = FileUtil.getAppRootPth(page.activity)
        // This is the text compressLog must pack; the zip has to hold it under logs/logCache.txt.
        File(root, "logCache.txt").writeText("page log")
        val reply = page.call("xlog", "compressLog", "[]")
        // The reply's data is the path of the zip file that was written.
        val zip = File(reply.data as String)
        assertTrue(zip.exists())
        ZipFile(zip).use { z ->
            assertEquals("page log", z.getInputStream(z.getEntry("logs/logCache.txt")).reader().readText())
        }
    }

    @Test
    fun xlogShareHandsTheLogCacheToTheShareSheet() {
        // the log cache compressLog takes, in the app's root
        File(FileUtil.getAppRootPth(page.activity), "logCache.txt").writeText("page log")
        assertEquals("success", page.call("xlog", "share", "[]").data)
        // share must have started an ACTION_SEND activity; nextStartedActivity takes it off the
        // shadow's queue.
        val send = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI is read back through the content resolver, which shows it points at the
        // log content.
        assertEquals("page log", page.activity.contentResolver.openInputStream(stream)!!.reader().readText())
    }

    @Test
    fun customThingsSetAppThemeKeepsTheMode() {
        // setAppTheme answers nothing, so its only visible effect is the "darkMode" preference.
        page.send("custom_things", "setAppTheme", """["dark"]""")
        assertEquals("dark", SPUtil.getInstance(page.activity).getString("darkMode", ""))
        assertTrue(page.responses.isEmpty())
    }

    @Test
    fun osAnswersThePlatform() {
        // getPlatform takes no params and answers the string Android.
        assertEquals("Android", page.call("os", "getPlatform", "[]").data)
    }
}
