/*
 * Routes RPC requests by method name to repositories for shop orders and process records, and
 * answers each handled request through the `IRpcSend`. Every branch reads its arguments by
 * position from a Gson `JsonArray` built from the request params, calls one repository method, and
 * sends one response. Write branches stamp the current time as the update time and reply true when
 * the repository result is above zero. Order reads rebuild each row as a `JSONObject`, with the
 * stored order JSON nested as an object, then flatten it into plain maps and lists through
 * `toMap`. A method name that no branch matches gets no response at all.
 */
package com.cyvizo.xcs.rpc

import android.app.Activity
import com.google.gson.JsonArray
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.ProcessRecordInfo
import com.cyvizo.xcs.database.dao.ShopOrderInfo
import com.cyvizo.xcs.database.repository.ProcessRecordRepository
import com.cyvizo.xcs.database.repository.ShopOrderRepository
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 店铺订单相关
 */
class ShopOrderRpc(private val act: Activity, private val rpcSend: IRpcSend) : IRpc {

    /**
     * Order repository, built once in init; every order branch of `handle` goes through it.
     */
    private val shopOrderRepository: ShopOrderRepository
    /**
     * Process record repository, built once in init; the process record branches of `handle` use
     * it.
     */
    private val processRecordRepository: ProcessRecordRepository

    /**
     * Both DAOs are taken from `AppDatabase` with the application context rather than the
     * `Activity`, so the database is never handed the screen object.
     */
    init {
        val shopOrderDao = AppDatabase.getDatabase(act.applicationContext).shopOrderDao()
        shopOrderRepository = ShopOrderRepository(shopOrderDao)
        val processRecordDao = AppDatabase.getDatabase(act.applicationContext).processRecordDao()
        processRecordRepository = ProcessRecordRepository(processRecordDao)
    }

    /**
     * Turns a `JSONObject` into a map by recursion: nested objects become maps, nested arrays
     * become lists, and other values stay as `get` returns them, including `JSONObject.NULL` for
     * JSON nulls. For example, {"a":{"b":[1]}} becomes a map whose "a" entry is a map whose "b"
     * entry is the list [1].
     */
    private fun toMap(obj: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        obj.keys().forEach { key ->
            var value = obj.get(key)
            if (value is JSONObject) {
                value = toMap(value)
            } else if (value is JSONArray) {
                value = toList(value)
            }
            map[key] = value
        }
        return map
    }

    /**
     * Same conversion for arrays, keeping element order; a nested object at any index goes back
     * through `toMap`, so mixed trees of any depth are flattened.
     */
    private fun toList(arr: JSONArray): List<Any> {
        val list = mutableListOf<Any>()
        for (i in 0 until arr.length()) {
            var value = arr.get(i)
            if (value is JSONObject) {
                value = toMap(value)
            } else if (value is JSONArray) {
                value = toList(value)
            }
            list.add(value)
        }
        return list
    }

    /**
     * Each branch indexes the params array directly, so missing or wrongly typed arguments throw
     * from the Gson accessors instead of producing a reply.
     */
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            // 插入订单
            "insertOrder" -> {
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                // Stored as text. The order read branches later parse it with `JSONObject`, so
                // text that is not a JSON object makes those reads throw.
                val orderJsonData = array[2].asString
                val currentTime = System.currentTimeMillis()
                val shopOrderInfo = ShopOrderInfo(
                    id = null,
                    storeId = storeId,
                    orderId = orderId,
                    orderStatus = 0,
                    isUploaded = false,
                    orderJsonData = orderJsonData,
                    createTime = currentTime,
                    updateTime = currentTime,
                    isArchived = false
                )
                val result = shopOrderRepository.insertOrder(shopOrderInfo)
                // Any insert result above zero counts as success; anything else is reported as
                // false.
                rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
            }

            // 更新订单状态
            "updateOrderStatus" -> {
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val orderStatus = array[2].asInt
                val currentTime = System.currentTimeMillis()
                val result = shopOrderRepository.updateOrderStatus(
                    storeId,
                    orderId,
                    orderStatus,
                    currentTime
                )
                rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
            }

            // 更新订单上传状态
            "updateOrderUploadStatus" -> {
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                // The boolean is sent to the repository as 1 or 0, the same encoding the
                // upload-status query below uses.
                val isUploaded = array[2].asBoolean
                val currentTime = System.currentTimeMillis()
                val result = shopOrderRepository.updateOrderUploadStatus(
                    storeId,
                    orderId,
                    if (isUploaded) 1 else 0,
                    currentTime
                )
                rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
            }
            // 更新订单ID
            "updateOrderId" -> {
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val newOrderId = array[2].asString
                val currentTime = System.currentTimeMillis()
                val result = shopOrderRepository.updateOrderId(
                    storeId,
                    orderId,
                    newOrderId,
                    currentTime
                )
                rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
            }

            // 获取订单信息
            "getOrderInfo" -> {
                // Params: [storeId, orderId]. The reply is the order as a map, or null when no
                // such order exists.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val orderInfo = shopOrderRepository.queryOrderInfo(storeId, orderId)
                if (orderInfo != null) {
                    // The order data is nested as a parsed object, so the caller gets structured
                    // fields instead of an escaped string.
                    val obj = JSONObject(orderInfo.orderJsonData)
                    val json = JSONObject()
                    json.put("storeId", orderInfo.storeId)
                    json.put("orderId", orderInfo.orderId)
                    json.put("orderStatus", orderInfo.orderStatus)
                    json.put("isUploaded", orderInfo.isUploaded)
                    json.put("createTime", orderInfo.createTime)
                    json.put("updateTime", orderInfo.updateTime)
                    json.put("orderData", obj)
                    json.put("isArchived", orderInfo.isArchived)
                    // `toMap` unwraps the nested order data too, so the reply holds only maps,
                    // lists and plain values.
                    rpcSend.sendResponse(rpcRequest, toMap(json))
                } else {
                    rpcSend.sendResponse(rpcRequest, null)
                }
            }

            // 获取订单JSON数据
            "getOrderJsonData" -> {
                // Replies with whatever `queryOrderJsonData` returns, unparsed, so this is the
                // cheap way to read only the order body.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val orderJsonData = shopOrderRepository.queryOrderJsonData(storeId, orderId)
                rpcSend.sendResponse(rpcRequest, orderJsonData)
            }

            // 更新订单JSON数据
            "updateOrderJsonData" -> {
                // Params: [storeId, orderId, orderJsonData]. The whole stored text is replaced and
                // the update time is refreshed.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val orderJsonData = array[2].asString
                val currentTime = System.currentTimeMillis()
                val result = shopOrderRepository.updateOrderJsonData(
                    storeId,
                    orderId,
                    orderJsonData,
                    currentTime
                )
                rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
            }

            // 获取订单列表（分页）
            "getOrdersByPage" -> {
                // Params: [storeId, page, pageSize], passed to the repository unchanged. How they
                // become an offset is up to `getOrderByPage`.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val page = array[1].asInt
                val pageSize = array[2].asInt
                val entities = shopOrderRepository.getOrderByPage(storeId, page, pageSize)
                val orders = mutableListOf<Any>()
                // Each row gets the same shape as the `getOrderInfo` reply, so callers can read
                // single and listed orders the same way.
                for (entity in entities) {
                    val obj = JSONObject(entity.orderJsonData)
                    val json = JSONObject()
                    json.put("storeId", entity.storeId)
                    json.put("orderId", entity.orderId)
                    json.put("orderStatus", entity.orderStatus)
                    json.put("isUploaded", entity.isUploaded)
                    json.put("createTime", entity.createTime)
                    json.put("updateTime", entity.updateTime)
                    json.put("orderData", obj)
                    json.put("isArchived", entity.isArchived)
                    orders.add(toMap(json))
                }
                rpcSend.sendResponse(rpcRequest, orders)
            }

            // 获取订单列表（按状态）
            "getOrdersByStatus" -> {
                // Params: [storeId, status, page, pageSize]. The status filter comes before the
                // paging values here, unlike `getOrdersByPage`.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderStatus = array[1].asInt
                val page = array[2].asInt
                val pageSize = array[3].asInt
                val entities = shopOrderRepository.getOrderByStatus(
                    storeId,
                    orderStatus,
                    page,
                    pageSize
                )
                val orders = mutableListOf<Any>()
                for (entity in entities) {
                    val obj = JSONObject(entity.orderJsonData)
                    val json = JSONObject()
                    json.put("storeId", entity.storeId)
                    json.put("orderId", entity.orderId)
                    json.put("orderStatus", entity.orderStatus)
                    json.put("isUploaded", entity.isUploaded)
                    json.put("createTime", entity.createTime)
                    json.put("updateTime", entity.updateTime)
                    json.put("orderData", obj)
                    json.put("isArchived", entity.isArchived)
                    orders.add(toMap(json))
                }
                rpcSend.sendResponse(rpcRequest, orders)
            }

            // 获取订单列表（按上传状态）
            "getOrdersByUploadStatus" -> {
                // Params: [storeId, isUploaded]. There is no paging here: every matching order is
                // read and converted in one reply.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val isUploaded = array[1].asBoolean
                val orderList = shopOrderRepository.queryOrderByUploadStatus(
                    storeId,
                    if (isUploaded) 1 else 0
                )
                val orders = mutableListOf<Any>()
                for (entity in orderList) {
                    val obj = JSONObject(entity.orderJsonData)
                    val json = JSONObject()
                    json.put("storeId", entity.storeId)
                    json.put("orderId", entity.orderId)
                    json.put("orderStatus", entity.orderStatus)
                    json.put("isUploaded", entity.isUploaded)
                    json.put("createTime", entity.createTime)
                    json.put("updateTime", entity.updateTime)
                    json.put("orderData", obj)
                    json.put("isArchived", entity.isArchived)
                    orders.add(toMap(json))
                }
                rpcSend.sendResponse(rpcRequest, orders)
            }

            // 更新订单归档状态
            "updateOrderArchiveStatus" -> {
                // Params: [storeId, orderId, isArchived]. The flag is stored as 1 or 0, and the
                // update time is refreshed.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val isArchived = array[2].asBoolean
                val currentTime = System.currentTimeMillis()
                val result = shopOrderRepository.updateOrderArchiveStatus(
                    storeId,
                    orderId,
                    if (isArchived) 1 else 0,
                    currentTime
                )
                rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
            }

            // 删除订单
            "deleteOrder" -> {
                // Params: [storeId, orderId]. Replies false when nothing was deleted, for example
                // when the order was already gone.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val result = shopOrderRepository.deleteOrder(storeId, orderId)
                rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
            }

            // 清理订单
            "cleanOrders" -> {
                // Param: [storeId]. All cleaning is left to `cleanOrder`; this branch only decides
                // how its result is reported.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val count = shopOrderRepository.getOrderCount(storeId)
                // An empty store is answered true up front, because `cleanOrder` would remove 0
                // rows there and the check below would report that as failure.
                if (count == 0) {
                    // 没有订单
                    rpcSend.sendResponse(rpcRequest, true)
                } else {
                    val result = shopOrderRepository.cleanOrder(storeId)
                    rpcSend.sendResponse(rpcRequest, if (result > 0) true else false)
                }
            }

            // 插入制作记录
            "insertProcessRecord" -> {
                // Params: [storeId, orderId, processType, orderType, extra], all read as strings.
                // The new record starts not uploaded, with equal create and update times.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val orderId = array[1].asString
                val processType = array[2].asString
                val orderType = array[3].asString
                val extra = array[4].asString
                val currentTime = System.currentTimeMillis()
                val record = ProcessRecordInfo(
                    id = 0L,
                    storeId = storeId,
                    orderId = orderId,
                    processType = processType,
                    orderType = orderType,
                    extra = extra,
                    isUploaded = false,
                    createTime = currentTime,
                    updateTime = currentTime
                )
                val recordId = processRecordRepository.insertProcessRecord(record)
                // Replies with the repository's insert result itself, not a boolean, so the caller
                // receives the new record id.
                rpcSend.sendResponse(rpcRequest, recordId)
            }

            // 获取未上传的记录
            "getUnUploadProcessRecordByPage" -> {
                // Params: [storeId, page, pageSize]. Only records not yet uploaded are read.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val page = array[1].asInt
                val pageSize = array[2].asInt
                val records =
                    processRecordRepository.getUnUploadProcessRecordByPage(storeId, page, pageSize)
                // Each record's id is included so the caller can send those ids back to
                // `updateProcessRecordUploadStatusBatch` after uploading.
                val recordsList = records.map {
                    val json = JSONObject()
                    json.put("id", it.id)
                    json.put("storeId", it.storeId)
                    json.put("orderId", it.orderId)
                    json.put("processType", it.processType)
                    json.put("orderType", it.orderType)
                    json.put("extra", it.extra)
                    json.put("isUploaded", it.isUploaded)
                    json.put("createTime", it.createTime)
                    json.put("updateTime", it.updateTime)
                    toMap(json)
                }
                rpcSend.sendResponse(rpcRequest, recordsList)
            }

            // 更新记录上传状态
            "updateProcessRecordUploadStatusBatch" -> {
                // Params hold one nested array of record ids, for example [[5,7]]. Only element 0
                // of the outer array is read.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                ).get(0).asJsonArray
                val currentTime = System.currentTimeMillis()
                val recordIds = mutableListOf<Long>()
                // Each id is marked uploaded in its own repository call, and all of them share one
                // timestamp. For [5,7], if only 5 updates, the reply is [5].
                for (i in 0 until array.size()) {
                    val recordId = array[i].asLong
                    val result = processRecordRepository.updateProcessRecordUploadStatus(
                        recordId,
                        1,
                        currentTime
                    )
                    // Ids whose update reports false are left out, so the reply lists exactly the
                    // records now marked uploaded.
                    if (result) {
                        recordIds.add(recordId)
                    }
                }
                rpcSend.sendResponse(rpcRequest, recordIds)
            }

            // 获取未上传记录数量
            "getUnUploadProcessRecordCount" -> {
                // Param: [storeId]. Replies with the count as returned by the repository, which
                // callers can use to decide whether to page through
                // `getUnUploadProcessRecordByPage`.
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val storeId = array[0].asString
                val count = processRecordRepository.getUnUploadProcessRecordCount(storeId)
                rpcSend.sendResponse(rpcRequest, count)
            }
        }
    }
}
