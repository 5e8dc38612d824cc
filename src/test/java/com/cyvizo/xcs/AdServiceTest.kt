/*
 * Drives the "ad" service through XcsPage for board queries, system pages, the Wi-Fi check switch,
 * and APK download, cancel and install. A LocalHttp server serves the update packages. The
 * AdWifiUtil singleton is destroyed after each test so that the next initialize builds a fresh
 * one. Progress is read from the page's downloadApkProgress events. The slow route keeps a
 * download running long enough to cancel it partway.
 */
package com.cyvizo.xcs

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.ad.AdWifiUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.io.File

/** The kiosk "ad" service: board queries, system pages, and the app's own update package. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdServiceTest {
    private val page = XcsPage { listOf(AdServiceType()) }
    private val server = LocalHttp()
    /**
     * Values cycle 0..12, 50,000 bytes per package or per slow chunk.
     */
    private val bytes = ByteArray(50_000) { (it % 13).toByte() }

    @After
    fun tearDown() {
        server.close()
        // AdWifiUtil is held across tests, so it is destroyed here to make each test start from
        // none.
        AdWifiUtil.destroy()
    }

    @Test
    fun boardQueriesAndSystemPages() {
        // The default test device is neither a 12-inch nor a 32-inch board.
        assertEquals(false, page.ok("is12Inch", "{}", "ad"))
        assertEquals(false, page.ok("is32Inch", "{}", "ad"))
        page.post("goToSystemApp", """{"packageName":"wifi"}""", "ad")
        page.waitUntil { shadowOf(page.activity).peekNextStartedActivity() != null }
        // The "wifi" package name opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
        // On a 12-inch board the page switches the Wi-Fi check of the running AdWifiUtil on and off.
        ShadowBuild.setManufacturer("Alldocube")
        // Destroys the existing instance so that initialize creates one that sees the new
        // manufacturer.
        AdWifiUtil.destroy()
        val wifi = AdWifiUtil.initialize(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get(), false)
        // The private field is read by reflection to see the switch the page flips.
        val checking = AdWifiUtil::class.java.getDeclaredField("enableWifiCheck").apply { isAccessible = true }
        page.post("enableWifiCheck", """{"enable":true}""", "ad")
        // Polled because the bridge applies the switch asynchronously.
        page.waitUntil { checking.get(wifi) == true }
        page.post("enableWifiCheck", """{"enable":false}""", "ad")
        page.waitUntil { checking.get(wifi) == false }
    }

    @Test
    fun updatePackageIsDownloadedWithProgressAndInstalled() {
        server.on("/app-2.apk") { server.reply(it, 200, bytes) }
        // The reply's data is the saved path, named after the last URL segment.
        val path = page.ok("downloadApk", """{"url":"${server.url}/app-2.apk"}""", "ad") as String
        assertArrayEquals(bytes, File(path).readBytes())
        assertEquals("app-2.apk", File(path).name)
        val progress = page.events("downloadApkProgress")
        // The last event is 100, and more than one event means intermediate values were sent too.
        assertEquals(100, progress.last())
        assertTrue(progress.size > 1)

        page.post("installApk", """{"apkPath":"$path"}""", "ad")
        page.waitUntil { shadowOf(page.activity).peekNextStartedActivity() != null }
        val install = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Installation goes through the app's file provider, not a file URI.
        assertEquals("com.cyvizo.xcs.fileProvider", install.data!!.authority)
    }

    @Test
    fun downloadCancelAndFailures() {
        server.on("/slow.apk") { ex ->
            ex.sendResponseHeaders(200, bytes.size.toLong() * 20)
            repeat(20) {
                ex.responseBody.write(bytes)
                ex.responseBody.flush()
                Thread.sleep(200)
            }
        }
        val download = page.post("downloadApk", """{"url":"${server.url}/slow.apk"}""", "ad")
        // Waits for the first progress event so the cancel hits a download already running.
        page.waitUntil { page.events("downloadApkProgress").isNotEmpty() }
        assertEquals("cancel download", page.call("cancelDownload", "{}", "ad").message)
        // Waits for the cancelled download's own reply so that the file is no longer being
        // written.
        page.reply(download)
        // Only part of the 1,000,000 declared bytes reached apk/slow.apk.
        assertTrue(File(page.activity.getExternalFilesDir(null), "apk/slow.apk").length() < bytes.size * 20L)

        val unreachable = page.call("downloadApk", """{"url":"${LocalHttp.closedPortUrl()}/a.apk"}""", "ad")
        // A refused connection is answered directly with code 1.
        assertEquals(1, unreachable.code)
    }
}
