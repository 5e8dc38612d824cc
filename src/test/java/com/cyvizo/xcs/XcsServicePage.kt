package com.cyvizo.xcs

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.xcs.common.XCSContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the page for the xcs services: one activity, the services registered on a MiddleCenter,
 * request JSON posted as LinkNative.postMessage hands it on; replies and events land here.
 */
class XcsServicePage<A : FragmentActivity>(
    activityClass: Class<A>,
    types: (A) -> List<MBServiceType>
) {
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
    val activity: A = Robolectric.buildActivity(activityClass).setup().get()
    val center = MiddleCenter(delegate)
    private var nextId = 1

    init {
        // What XCSProvider.init sets at app start
        XCSContext.applicationContext = activity.application
        // FileProvider keeps the roots of an earlier test's (deleted) folders
        clearFileProviderCache()
        center.register(types(activity))
    }

    /** Posts a request; returns its id. */
    fun post(service: String, method: String, params: String): Int {
        val id = nextId++
        center.receive(activity, """{"id":$id,"client":"web","service":"$service","method":"$method","params":$params}""")
        return id
    }

    /** Runs the main looper until until() holds or the time is up; each round calls poke(). */
    fun waitFor(ms: Long = 10_000, poke: () -> Unit = {}, until: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            poke()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return until()
    }

    /** Posts a request and returns the one reply the page gets for it. */
    fun call(service: String, method: String, params: String, ms: Long = 10_000, poke: () -> Unit = {}): WebResponse {
        val id = post(service, method, params)
        waitFor(ms, poke) { responses.any { it.id == id } }
        return responses.single { it.id == id }
    }

    /** Posts a request that is meant to get no reply, and lets its work run. */
    fun send(service: String, method: String, params: String, settleMs: Long = 300): Int {
        val id = post(service, method, params)
        waitFor(settleMs) { false }
        return id
    }
}
