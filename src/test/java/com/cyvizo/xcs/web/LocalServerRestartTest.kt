package com.cyvizo.xcs.web

import com.cyvizo.xcs.AppHost
import com.cyvizo.xcs.util.PortUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** xapp startLocalService: the page asks the app to restart its local server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class LocalServerRestartTest {
    @Test
    fun pageRestartsTheLocalServer() {
        // the server of an earlier start is stopped; this machine's other runs may hold the port a while
        AppHost.stopServer()
        val free = System.currentTimeMillis() + 60_000
        while (!PortUtil.isPortAvaliable(12332) && System.currentTimeMillis() < free) Thread.sleep(200)
        val host = AppHost()
        host.post("""{"id":7,"client":"web","service":"xapp","method":"startLocalService","params":[]}""")
        assertTrue(host.reply(7).contains("\"data\":\"success\""))
        val test = Request.Builder().url("http://127.0.0.1:12332/test").header("Host", "localhost:12332").build()
        assertEquals("success", OkHttpClient().newCall(test).execute().use { it.body!!.string() })
    }
}
