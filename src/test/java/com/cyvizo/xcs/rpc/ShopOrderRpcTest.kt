/*
 * Exercises the "order_database" service against the Room database from DbTestPage, with call()
 * failing on any nonzero reply code. Orders are keyed by store id plus order id and carry their
 * data as a JSON string. orders() reduces a list reply to its set of order ids. One test takes
 * orders through insert, replace, status, upload, id, data and archive changes and deletion. The
 * other pages process records for each store and marks them uploaded in a batch.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import com.cyvizo.xcs.MbServiceLinkOrderDataBaseType
import com.cyvizo.xcs.database.DbTestPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "order_database" (ShopOrderRpc) through MiddleCenter against the Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopOrderRpcTest {
    private val page = DbTestPage { listOf(MbServiceLinkOrderDataBaseType(it)) }

    private fun call(method: String, params: String): Any? {
        val reply = page.call("order_database", method, params)
        assertEquals(reply.message, 0, reply.code)
        return reply.data
    }

    @Suppress("UNCHECKED_CAST")
    private fun orders(method: String, params: String) =
        (call(method, params) as List<Map<String, Any?>>).map { it["orderId"] }.toSet()

    @Test
    fun shopOrdersAreStoredQueriedUpdatedAndRemoved() {
        assertEquals(true, call("insertOrder", """["s1","o1","{\"price\":1}"]"""))
        assertEquals(true, call("insertOrder", """["s1","o2","{\"price\":2}"]"""))
        assertEquals(true, call("insertOrder", """["s2","o9","{}"]"""))
        // Paged reads take the store id followed by two paging numbers; only s1's o1 and o2 come
        // back, not s2's o9.
        assertEquals(setOf("o1", "o2"), orders("getOrdersByPage", """["s1",0,10]"""))
        // The same order again replaces its row.
        assertEquals(true, call("insertOrder", """["s1","o1","{\"price\":4}"]"""))
        assertEquals("{\"price\":4}", call("getOrderJsonData", """["s1","o1"]"""))
        // Still two rows, so the repeated insert replaced o1 rather than adding a row.
        assertEquals(2, (call("getOrdersByPage", """["s1",0,10]""") as List<*>).size)

        assertEquals(true, call("updateOrderStatus", """["s1","o1",3]"""))
        // Status reads take the store, the status and then the same paging pair.
        assertEquals(setOf("o1"), orders("getOrdersByStatus", """["s1",3,0,10]"""))
        assertEquals(true, call("updateOrderUploadStatus", """["s1","o1",true]"""))
        assertEquals(setOf("o1"), orders("getOrdersByUploadStatus", """["s1",true]"""))
        // o2 never had its upload flag set, so it counts as not uploaded.
        assertEquals(setOf("o2"), orders("getOrdersByUploadStatus", """["s1",false]"""))

        // o2 is renamed to o3; the calls after this use the new id.
        assertEquals(true, call("updateOrderId", """["s1","o2","o3"]"""))
        assertEquals(true, call("updateOrderJsonData", """["s1","o3","{\"price\":5}"]"""))
        assertEquals("{\"price\":5}", call("getOrderJsonData", """["s1","o3"]"""))
        @Suppress("UNCHECKED_CAST")
        val info = call("getOrderInfo", """["s1","o3"]""") as Map<String, Any?>
        assertEquals("s1", info["storeId"])
        // getOrderInfo returns the stored JSON string parsed into a map, so price reads as 5.0.
        assertEquals(5.0, (info["orderData"] as Map<*, *>)["price"])
        assertEquals(false, info["isArchived"])
        // After the rename no o2 exists, so its status update answers false.
        assertEquals(false, call("updateOrderStatus", """["s1","o2",1]"""))

        assertEquals(true, call("updateOrderArchiveStatus", """["s1","o3",true]"""))
        // Once o3 is archived it drops out of the paged list, leaving only o1.
        assertEquals(setOf("o1"), orders("getOrdersByPage", """["s1",0,10]"""))
        assertEquals(true, call("deleteOrder", """["s1","o1"]"""))
        assertEquals(emptySet<Any>(), orders("getOrdersByPage", """["s1",0,10]"""))
        // cleanOrders removes every order of store s2.
        assertEquals(true, call("cleanOrders", """["s2"]"""))
        assertEquals(emptySet<Any>(), orders("getOrdersByPage", """["s2",0,10]"""))
    }

    @Test
    fun processRecordsArePagedAndMarkedUploaded() {
        assertEquals(true, call("insertProcessRecord", """["s1","o1","laser","shop","{}"]"""))
        assertEquals(true, call("insertProcessRecord", """["s1","o2","laser","shop","{}"]"""))
        assertEquals(true, call("insertProcessRecord", """["s2","o3","laser","shop","{}"]"""))
        // The count covers only s1's records, leaving out s2's, and comes back as a double.
        assertEquals(2.0, call("getUnUploadProcessRecordCount", """["s1"]"""))

        @Suppress("UNCHECKED_CAST")
        val page0 = call("getUnUploadProcessRecordByPage", """["s1",0,1]""") as List<Map<String, Any?>>
        assertEquals("o1", page0.single()["orderId"])
        val id = (page0.single()["id"] as Double).toLong()

        // The batch takes a list of record ids; 999 matches none, and the reply lists only the id
        // that was updated.
        assertEquals(listOf(id.toDouble()), call("updateProcessRecordUploadStatusBatch", """[[$id,999]]"""))
        assertEquals(1.0, call("getUnUploadProcessRecordCount", """["s1"]"""))
        @Suppress("UNCHECKED_CAST")
        val rest = call("getUnUploadProcessRecordByPage", """["s1",0,10]""") as List<Map<String, Any?>>
        // Only o2 remains not uploaded for s1.
        assertEquals(listOf("o2"), rest.map { it["orderId"] })
    }
}
