/*
 * Plays the page side for service tests: one activity and one MiddleCenter per Page, with replies
 * and events gathered from the delegate. post numbers each request from a counter, call pairs post
 * with reply, and every wait drains the main looper in 10 ms steps so work posted to the UI thread
 * can run.
 */
package com.cyvizo.mbservice

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plays the WebView page: posts request JSON to MiddleCenter as LinkNative.postMessage does and
 * collects what reaches the delegate.
 */
class Page(vararg types: MBServiceType) {
    val responses = CopyOnWriteArrayList<WebResponse>()
    val events = CopyOnWriteArrayList<MBEvent>()
    /**
     * setup drives the activity through to resumed, so services that need a live activity can use
     * it.
     */
    val activity: Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    val center = MiddleCenter(object : MBResponseDelegate {
        override fun response(response: WebResponse) {
            responses.add(response)
        }

        override fun send(event: MBEvent) {
            events.add(event)
        }
    }).apply { register(types.toList()) }
    /**
     * Ids start at 101 and go up by one, so each request in a test is matched to its own reply.
     */
    private val ids = AtomicInteger(100)

    init {
        com.cyvizo.xcs.clearFileProviderCache()
    }

    fun post(service: String, method: String, params: String = "{}"): Int {
        val id = ids.incrementAndGet()
        // params is spliced in as raw JSON, so callers pass it already encoded, e.g. {} or null.
        center.receive(activity, """{"id":$id,"client":"web","service":"$service","method":"$method","params":$params}""")
        return id
    }

    /** Posts and waits for the reply to that request. */
    fun call(service: String, method: String, params: String = "{}", timeoutMs: Long = 10_000): WebResponse {
        val id = post(service, method, params)
        return reply(id, timeoutMs)
    }

    fun reply(id: Int, timeoutMs: Long = 10_000): WebResponse {
        await(timeoutMs) { responses.any { it.id == id } }
        return responses.first { it.id == id }
    }

    /**
     * Waits the whole interval before checking, to show that a request stays unanswered.
     */
    fun noReply(id: Int, ms: Long = 500): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) idle()
        return responses.none { it.id == id }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The failure lists everything that did arrive.
            if (System.currentTimeMillis() > end) fail("timed out; responses=$responses events=$events")
            idle()
        }
    }
}
