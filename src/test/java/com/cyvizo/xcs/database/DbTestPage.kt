package com.cyvizo.xcs.database

import android.os.Looper
import androidx.activity.ComponentActivity
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the page for the database services: a fragment-like delegate (not an Activity), one
 * activity, the services registered on a MiddleCenter, and AppDatabase opened on the plain
 * (debug) path, as XCSProvider.init does.
 */
class DbTestPage(types: (ComponentActivity) -> List<MBServiceType>) {
    private val responses = CopyOnWriteArrayList<WebResponse>()
    private val delegate = object : MBResponseDelegate {
        override fun response(response: WebResponse) {
            responses.add(response)
        }

        override fun send(event: MBEvent) {}
    }
    val activity: ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val center = MiddleCenter(delegate)
    private var nextId = 1

    init {
        resetDatabase()
        AppDatabase.initDatabase(activity, true)
        center.register(types(activity))
    }

    private fun post(service: String, method: String, params: String, waitMs: Long): List<WebResponse> {
        responses.clear()
        val id = nextId++
        center.receive(activity, """{"id":$id,"client":"web","service":"$service","method":"$method","params":$params}""")
        val deadline = System.currentTimeMillis() + waitMs
        while (responses.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        responses.forEach { assertEquals(id, it.id) }
        return responses.toList()
    }

    /** Sends one request and returns the single reply the page gets. */
    fun call(service: String, method: String, params: String): WebResponse {
        val reply = post(service, method, params, 10_000).single()
        assertEquals(method, reply.method)
        return reply
    }

    /** Sends one request that must get no reply. */
    fun callUnanswered(service: String, method: String, params: String) {
        assertTrue(post(service, method, params, 1_000).isEmpty())
    }

    companion object {
        /** Closes and forgets the process-wide instance, so each test opens its own file. */
        fun resetDatabase() {
            val field = AppDatabase::class.java.getDeclaredField("INSTANCE")
            field.isAccessible = true
            (field.get(null) as AppDatabase?)?.close()
            field.set(null, null)
        }
    }
}
