package com.cyvizo.xcs

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xlink.core.util.FileUtil
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the main page for the given services: one FragmentActivity, the services registered on
 * a MiddleCenter, AppDatabase opened on the plain (debug) path; replies and events are collected
 * as the page's delegate gets them.
 */
class XcsPage(types: (FragmentActivity) -> List<MBServiceType>) {
    val responses = CopyOnWriteArrayList<WebResponse>()
    val events = CopyOnWriteArrayList<MBEvent>()
    private val delegate = object : MBResponseDelegate {
        override fun response(response: WebResponse) {
            responses.add(response)
        }

        override fun send(event: MBEvent) {
            events.add(event)
        }
    }
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val center = MiddleCenter(delegate)
    val root: String = FileUtil.getAppRootPth(activity)
    private var nextId = 1

    init {
        XCSContext.applicationContext = activity.application
        clearFileProviderCache()
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE")
        field.isAccessible = true
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        AppDatabase.initDatabase(activity, true)
        center.register(types(activity))
    }

    /** Posts the request as LinkNative.postMessage hands it on; returns its id. */
    fun post(method: String, params: String, service: String = "xfile"): Int {
        val id = nextId++
        center.receive(activity, """{"id":$id,"client":"web","service":"$service","method":"$method","params":$params}""")
        return id
    }

    fun waitUntil(ms: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    fun reply(id: Int): WebResponse {
        waitUntil { responses.any { it.id == id } }
        return responses.single { it.id == id }
    }

    /** One request and its reply. */
    fun call(method: String, params: String, service: String = "xfile"): WebResponse =
        reply(post(method, params, service))

    /** The data of a successful reply. */
    fun ok(method: String, params: String, service: String = "xfile"): Any? {
        val r = call(method, params, service)
        assertTrue("${r.message}", r.code == 0)
        return r.data
    }

    fun events(method: String): List<Any?> = events.filter { it.method == method }.map { it.data }
}

/** FileProvider keeps each authority's roots in a static cache, but every test has a new data folder. */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
