package com.cyvizo.xlink

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the page: posts request JSON to MiddleCenter as LinkNative.postMessage does and keeps the
 * replies and events the services send back.
 */
class PageTestDouble(types: (FragmentActivity) -> List<MBServiceType>) {
    val responses = CopyOnWriteArrayList<WebResponse>()
    val events = CopyOnWriteArrayList<MBEvent>()
    val activity: FragmentActivity =
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val center = MiddleCenter(object : MBResponseDelegate {
        override fun response(response: WebResponse) {
            responses.add(response)
        }

        override fun send(event: MBEvent) {
            events.add(event)
        }
    })
    private var nextId = 1

    init {
        center.register(types(activity))
    }

    /** Sends one request and returns the reply the page gets. */
    fun call(service: String, method: String, params: String): WebResponse {
        val id = nextId++
        center.receive(activity, """{"id":$id,"client":"web","service":"$service","method":"$method","params":$params}""")
        waitFor { responses.any { it.id == id } }
        return responses.first { it.id == id }.also { assertEquals(method, it.method) }
    }

    /** Waits (running the main looper) until the condition holds, for at most 10 s. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
