/*
 * Runs the "process_task" service against the Room database that DbTestPage sets up. All calls go
 * through call(), which fails the test on any nonzero reply code and hands back the reply data.
 * Tasks are sent as one-element JSON arrays built by the six-argument task(). They are read back
 * by getById, or as the sets of ids that ids() collects from list replies. The main test follows
 * two tasks from save through each query, the minimized state, status and time updates, and the
 * deletes.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import com.cyvizo.xcs.MbServiceProcessType
import com.cyvizo.xcs.database.DbTestPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "process_task" (ProcessRpc) through MiddleCenter against the Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProcessRpcTest {
    private val page = DbTestPage { listOf(MbServiceProcessType(it)) }

    private fun call(method: String, params: String = "[]"): Any? {
        val reply = page.call("process_task", method, params)
        // The reply's message is the assertion message, so a failure shows the service's error
        // text.
        assertEquals(reply.message, 0, reply.code)
        return reply.data
    }

    @Suppress("UNCHECKED_CAST")
    private fun ids(method: String, params: String = "[]") =
        (call(method, params) as List<Map<String, Any?>>).map { it["id"] }.toSet()

    @Suppress("UNCHECKED_CAST")
    private fun task(id: String) = call("getById", """["$id"]""") as Map<String, Any?>

    /**
     * The order argument is raw JSON appended inside the object, so it must start with a comma or
     * be empty.
     */
    private fun task(id: String, status: String, device: String, sn: String, instance: String, order: String) =
        """[{"id":"$id","currentStatus":"$status","fileName":"f.xcs","deviceName":"$device","totalTime":10,
            "snCode":"$sn","cannotReconnect":false,"extInstanceId":"$instance","manualSet":false,
            "timeUse":1.5,"countTime":true$order}]"""

    @Test
    fun tasksAreSavedQueriedMinimizedUpdatedAndDeleted() {
        // t1 carries a nested order object; its numeric id comes back as the string orderId
        // checked below.
        assertEquals("t1", call("save", task("t1", "working", "d1", "sn1", "x1", ""","order":{"id":20240101,"name":"mug"}""")))
        // t2 has a flat numeric orderId and an empty sideId.
        assertEquals("t2", call("save", task("t2", "done", "d2", "sn2", "x2", ""","orderId":7,"sideId":""""")))
        assertEquals(setOf("t1", "t2"), ids("getAll"))

        val t1 = task("t1")
        assertEquals("20240101", t1["orderId"])
        assertEquals("mug", (t1["order"] as Map<*, *>)["name"])
        // The empty sideId is not kept, so the key is missing rather than empty.
        assertEquals(false, task("t2").containsKey("sideId"))
        assertEquals(setOf("t1"), ids("getByOrderId", "[20240101]"))
        assertEquals(setOf("t2"), ids("getByStatus", """["done"]"""))
        assertEquals(setOf("t1"), ids("getByDeviceName", """["d1"]"""))
        assertEquals(setOf("t2"), ids("getBySnCode", """["sn2"]"""))

        // Minimizing by t1's order id marks t1, which is found with no param and with its
        // extInstanceId x1; x2 gets an empty map, not null.
        assertEquals(true, call("minimizeTask", "[20240101]"))
        assertEquals("t1", (call("getMinimizedTask") as Map<*, *>)["id"])
        assertEquals("t1", (call("getMinimizedTask", """["x1"]""") as Map<*, *>)["id"])
        assertEquals(emptyMap<Any, Any>(), call("getMinimizedTask", """["x2"]"""))
        assertEquals(true, call("clearMinimizedStatus", """["t1"]"""))
        assertEquals(emptyMap<Any, Any>(), call("getMinimizedTask"))
        // t2 is minimized through its orderId 7, and clearAllMinimizedStatus resets it as well.
        assertEquals(true, call("minimizeTask", "[7]"))
        assertEquals(true, call("clearAllMinimizedStatus"))
        assertEquals(emptyMap<Any, Any>(), call("getMinimizedTask"))

        // createdAt is read before the updates and compared after them, so the updates must leave
        // it unchanged.
        val created = task("t2")["createdAt"]
        assertEquals(true, call("updateStatus", """["t2","paused"]"""))
        // The params are id, timeUse and totalTime in that order; totalTime comes back as 20.0
        // because JSON numbers are read as doubles.
        assertEquals(true, call("updateTime", """["t2",4.5,20]"""))
        val t2 = task("t2")
        assertEquals("paused", t2["currentStatus"])
        assertEquals(4.5, t2["timeUse"])
        assertEquals(20.0, t2["totalTime"])
        assertEquals(created, t2["createdAt"])

        assertEquals(true, call("deleteByOrderId", "[20240101]"))
        assertEquals(true, call("delete", """["t2"]"""))
        // A second delete of the same id answers false, and so does deleteAll once the table is
        // already empty.
        assertEquals(false, call("delete", """["t2"]"""))
        assertEquals(false, call("deleteAll"))
        assertEquals(emptySet<Any>(), ids("getAll"))
    }

    @Test
    fun unknownMethodIsOnlyLogged() {
        // An unknown method gets no reply and changes no rows.
        page.callUnanswered("process_task", "archive", "[]")
        assertEquals(emptySet<Any>(), ids("getAll"))
    }
}
