/*
 * Robolectric tests of MiddleCenter's routing: each post builds a fresh activity and center with
 * one registered service, sends a page request and returns the WebResponse that reaches the
 * delegate. Replies may arrive from other threads, so they go into a thread-safe list that is
 * polled while the main looper is drained.
 */
package com.cyvizo.mbmiddleware

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import com.cyvizo.xcs.MbLogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MiddleCenterTest {
    private val responses = CopyOnWriteArrayList<WebResponse>()
    private val delegate = object : MBResponseDelegate {
        override fun response(response: WebResponse) {
            responses.add(response)
        }

        // Events are not checked by these tests.
        override fun send(event: MBEvent) {}
    }

    /** Posts the page's request JSON as LinkNative.postMessage hands it on, and waits for the reply. */
    private fun post(json: String): WebResponse {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val center = MiddleCenter(delegate)
        center.register(listOf(MbLogType(activity)))
        center.receive(activity, json)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds, running queued main-looper work each round in case the
        // reply is delivered there.
        while (responses.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // single fails when no reply came in time or when more than one did.
        return responses.single()
    }

    @Test
    fun registeredServiceAnswersThePage() {
        val reply = post("""{"id":7,"client":"web","service":"xlog","method":"compressLog","params":[]}""")
        assertEquals(7, reply.id)
        assertEquals("xlog", reply.service)
        assertEquals("compressLog", reply.method)
        assertEquals(0, reply.code)
    }

    @Test
    fun unknownServiceIsAnsweredWithAnError() {
        val reply = post("""{"id":8,"client":"web","service":"nope","method":"any","params":{}}""")
        assertEquals(8, reply.id)
        // An unknown service still gets an answer, with code 1 and a message naming it.
        assertEquals(1, reply.code)
        assertTrue(reply.message!!.contains("nope"))
    }
}
