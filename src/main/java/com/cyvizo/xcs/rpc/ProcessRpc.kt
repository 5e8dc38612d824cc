/*
 * Routes RPC requests by method name to a process repository backed by the app database, and
 * answers each handled request through rpcSend.sendResponse. Positional arguments arrive as a JSON
 * array string and are decoded with the shared InstructionParse Gson instance. Read methods turn
 * stored ProcessInfo rows into string-keyed dictionaries via toTaskDictionary, while write methods
 * pass System.currentTimeMillis() as the update time. The save path rebuilds a whole ProcessInfo
 * from a JSON object and keeps createdAt from any row already stored under the same id. Unknown
 * method names are only logged and get no reply.
 */
package com.cyvizo.xcs.rpc

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.ProcessInfo
import com.cyvizo.xcs.database.repository.ProcessRepository
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest

/**
 * 工序 RPC 处理器
 */
class ProcessRpc(
    private val context: Context,
    private val rpcSend: IRpcSend
) : IRpc {
    
    /**
     * Log tag used for unknown-method warnings and for order JSON parse failures.
     */
    private val TAG = "ProcessRpc"
    /**
     * Built once per handler instance from the database's process DAO, so every branch of handle
     * shares this one repository.
     */
    private val processRepository = ProcessRepository(
        AppDatabase.getDatabase(context).processDao()
    )
    
    /**
     * Parameters are read by position without size checks, so a short array makes JsonArray.get
     * throw IndexOutOfBoundsException, and the exception leaves handle before sendResponse is
     * reached.
     */
    override fun handle(rpcRequest: RpcRequest) {
        // Method names match exactly, so case matters, and a name not listed here falls to the
        // logging-only else branch.
        when (rpcRequest.method) {
            "getAll" -> {
                val processes = processRepository.getAll()
                // An empty table produces an empty list, not null.
                rpcSend.sendResponse(rpcRequest, processes.map { it.toTaskDictionary() })
            }
            
            "getById" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val id = params.get(0).asString
                val processInfo = processRepository.getById(id)
                // An id with no stored row is answered with null.
                rpcSend.sendResponse(rpcRequest, processInfo?.toTaskDictionary())
            }
            
            "getByOrderId" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // 兼容 JavaScript Number 类型
                val orderId = when {
                    // Order ids may arrive as JSON numbers or strings. A number such as 12345
                    // becomes "12345", and 12.9 is truncated to "12". A string is tried with
                    // Long.parseLong first, so "0042" becomes "42", while "A-7" throws and falls
                    // back to the raw text "A-7".
                    params.get(0).isJsonNull -> null
                    else -> {
                        try {
                            params.get(0).asLong.toString()
                        } catch (e: Exception) {
                            params.get(0).asString
                        }
                    }
                }
                // A JSON null id is answered with null without querying the repository.
                if (orderId != null) {
                    val processes = processRepository.getByOrderId(orderId)
                    rpcSend.sendResponse(rpcRequest, processes.map { it.toTaskDictionary() })
                } else {
                    rpcSend.sendResponse(rpcRequest, null)
                }
            }
            
            "getByStatus" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val status = params.get(0).asString
                val processes = processRepository.getByStatus(status)
                rpcSend.sendResponse(rpcRequest, processes.map { it.toTaskDictionary() })
            }
            
            "getByDeviceName" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val deviceName = params.get(0).asString
                val processes = processRepository.getByDeviceName(deviceName)
                rpcSend.sendResponse(rpcRequest, processes.map { it.toTaskDictionary() })
            }
            
            "getBySnCode" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val snCode = params.get(0).asString
                val processes = processRepository.getBySnCode(snCode)
                rpcSend.sendResponse(rpcRequest, processes.map { it.toTaskDictionary() })
            }
            
            "minimizeTask" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // 兼容 JavaScript Number 类型
                val orderId = if (params.get(0).isJsonNull) {
                    null
                } else {
                    try {
                        params.get(0).asLong.toString()
                    } catch (e: Exception) {
                        params.get(0).asString
                    }
                }
                if (orderId != null) {
                    // The timestamp is handed to the repository, and its boolean result is
                    // returned unchanged.
                    val now = System.currentTimeMillis()
                    val success = processRepository.minimizeTaskByOrderId(orderId, now)
                    rpcSend.sendResponse(rpcRequest, success)
                } else {
                    rpcSend.sendResponse(rpcRequest, null)
                }
            }
            
            "getMinimizedTask" -> {
                // Falls back to the global minimized task for each of these inputs: an empty
                // params string, "[]", "[null]" or "[\"\"]". Only a non-empty first string such as
                // "[\"abc\"]" searches by instance id.
                val minimizedTask = if (rpcRequest.params.isNotEmpty()) {
                    val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                    if (params.size() > 0 && !params.get(0).isJsonNull) {
                        val instanceId = params.get(0).asString
                        if (instanceId.isNotEmpty()) {
                            processRepository.getMinimizedTaskByInstanceId(instanceId)
                        } else {
                            processRepository.getMinimizedTask()
                        }
                    } else {
                        processRepository.getMinimizedTask()
                    }
                } else {
                    processRepository.getMinimizedTask()
                }
                // Null when no minimized task matches.
                rpcSend.sendResponse(rpcRequest, minimizedTask?.toTaskDictionary())
            }
            
            "clearMinimizedStatus" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The instance id is required here, and a JSON null in this position makes
                // asString throw.
                val instanceId = params.get(0).asString
                val now = System.currentTimeMillis()
                val success = processRepository.clearMinimizedStatus(instanceId, now)
                rpcSend.sendResponse(rpcRequest, success)
            }
            
            "clearAllMinimizedStatus" -> {
                val now = System.currentTimeMillis()
                // Takes no parameters, so rpcRequest.params is never parsed in this branch.
                val success = processRepository.clearAllMinimizedStatus(now)
                rpcSend.sendResponse(rpcRequest, success)
            }
            
            "save" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The first parameter must be a JSON object, since asJsonObject throws for any
                // other element type.
                val processDict = params.get(0).asJsonObject
                
                // Required keys are read without has() checks. A missing key returns null from
                // JsonObject.get, which throws on the asString call, and a JSON null value throws
                // as well.
                val id = processDict.get("id").asString
                val currentStatus = processDict.get("currentStatus").asString
                val fileName = processDict.get("fileName").asString
                val deviceName = processDict.get("deviceName").asString
                val totalTime = processDict.get("totalTime").asDouble
                val snCode = processDict.get("snCode").asString
                val cannotReconnect = processDict.get("cannotReconnect").asBoolean
                val extInstanceId = processDict.get("extInstanceId").asString
                val manualSet = processDict.get("manualSet").asBoolean
                
                // Optional fields default to "" for strings, 0L for projectId and false for
                // booleans when they are absent or JSON null.
                val processingMode = if (processDict.has("processingMode") && !processDict.get("processingMode").isJsonNull) {
                    processDict.get("processingMode").asString
                } else ""
                val processStartPoint = if (processDict.has("processStartPoint") && !processDict.get("processStartPoint").isJsonNull) {
                    processDict.get("processStartPoint").asString
                } else ""
                val projectId = if (processDict.has("projectId") && !processDict.get("projectId").isJsonNull) {
                    processDict.get("projectId").asLong
                } else 0L
                val hasLaserElement = if (processDict.has("hasLaserElement") && !processDict.get("hasLaserElement").isJsonNull) {
                    processDict.get("hasLaserElement").asBoolean
                } else false
                val taskType = if (processDict.has("taskType") && !processDict.get("taskType").isJsonNull) {
                    processDict.get("taskType").asString
                } else ""
                // timeUse and countTime are required in the same way as the fields above.
                val timeUse = processDict.get("timeUse").asDouble
                val countTime = processDict.get("countTime").asBoolean
                
                // 可空字段
                val finishTime = if (processDict.has("finishTime") && !processDict.get("finishTime").isJsonNull) {
                    // finishTime stays null when absent, and toTaskDictionary then omits the key.
                    processDict.get("finishTime").asString
                } else null
                
                // Uses the same coercion as the RPC order-id parameters, and takeIf turns an empty
                // result into null. For example, "" fails parseLong, falls back to "", and ends as
                // null, which then triggers the order.id fallback.
                val orderId = if (processDict.has("orderId") && !processDict.get("orderId").isJsonNull) {
                    try {
                        processDict.get("orderId").asLong.toString()
                    } catch (e: Exception) {
                        processDict.get("orderId").asString
                    }.takeIf { it.isNotEmpty() } // 将整数转字符串，避免科学计数法
                } else null
                
                // 如果 orderId 为空，尝试从 order.id 中提取
                val finalOrderId = orderId ?: run {
                    // Example: {"order":{"id":98765}} with no top-level orderId gives "98765". If
                    // both ids are missing or empty, the stored orderId is null.
                    if (processDict.has("order") && !processDict.get("order").isJsonNull) {
                        val orderObj = processDict.get("order").asJsonObject
                        if (orderObj.has("id") && !orderObj.get("id").isJsonNull) {
                            val orderIdStr = try {
                                orderObj.get("id").asLong.toString()
                            } catch (e: Exception) {
                                orderObj.get("id").asString
                            }
                            if (!orderIdStr.isNullOrEmpty()) orderIdStr else null
                        } else null
                    } else null
                }
                
                // An empty sideId is stored as null rather than "".
                val sideId = if (processDict.has("sideId") && !processDict.get("sideId").isJsonNull) {
                    processDict.get("sideId").asString?.takeIf { it.isNotEmpty() }
                } else null
                val isMinimized = if (processDict.has("isMinimized") && !processDict.get("isMinimized").isJsonNull) {
                    processDict.get("isMinimized").asBoolean
                } else false
                // The whole order object is kept as raw JSON text. toTaskDictionary parses it
                // back, and an absent order is stored as "", which reads back as an empty object.
                val orderJsonData = if (processDict.has("order") && !processDict.get("order").isJsonNull) {
                    processDict.get("order").toString()
                } else ""
                
                val now = System.currentTimeMillis()
                // The existing row is looked up before writing so that a re-save keeps its
                // original createdAt. A new id gets the same now for both createdAt and updatedAt.
                val existing = processRepository.getById(id)
                val createdAt = existing?.createdAt ?: now
                
                val processInfo = ProcessInfo(
                    id = id,
                    currentStatus = currentStatus,
                    fileName = fileName,
                    deviceName = deviceName,
                    totalTime = totalTime,
                    snCode = snCode,
                    cannotReconnect = cannotReconnect,
                    finishTime = finishTime,
                    extInstanceId = extInstanceId,
                    manualSet = manualSet,
                    processingMode = processingMode,
                    processStartPoint = processStartPoint,
                    projectId = projectId,
                    hasLaserElement = hasLaserElement,
                    taskType = taskType,
                    orderId = finalOrderId,
                    sideId = sideId,
                    isMinimized = isMinimized,
                    orderJsonData = orderJsonData,
                    timeUse = timeUse,
                    countTime = countTime,
                    createdAt = createdAt,
                    updatedAt = now
                )
                
                // The reply is the saved id, not a repository result.
                processRepository.save(processInfo)
                rpcSend.sendResponse(rpcRequest, id)
            }
            
            "deleteByOrderId" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // 兼容 JavaScript Number 类型
                val orderId = if (params.get(0).isJsonNull) {
                    null
                } else {
                    try {
                        params.get(0).asLong.toString()
                    } catch (e: Exception) {
                        params.get(0).asString
                    }
                }
                // A JSON null id is answered with null and nothing is deleted.
                if (orderId != null) {
                    val success = processRepository.deleteByOrderId(orderId)
                    rpcSend.sendResponse(rpcRequest, success)
                } else {
                    rpcSend.sendResponse(rpcRequest, null)
                }
            }
            
            "delete" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Deletes by process id, and the repository's boolean result is returned as-is.
                val id = params.get(0).asString
                val success = processRepository.delete(id)
                rpcSend.sendResponse(rpcRequest, success)
            }
            
            "deleteAll" -> {
                // Takes no parameters and removes every stored process.
                val success = processRepository.deleteAll()
                rpcSend.sendResponse(rpcRequest, success)
            }
            
            "updateStatus" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Expects [processInstanceId, currentStatus], both read as strings.
                val processInstanceId = params.get(0).asString
                val currentStatus = params.get(1).asString
                val now = System.currentTimeMillis()
                val success = processRepository.updateStatus(processInstanceId, currentStatus, now)
                rpcSend.sendResponse(rpcRequest, success)
            }
            
            "updateTime" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val processInstanceId = params.get(0).asString
                // Expects [processInstanceId, timeUse, totalTime] in that order, and they are
                // passed to updateTime in the same order along with the current time.
                val timeUse = params.get(1).asDouble
                val totalTime = params.get(2).asDouble
                val now = System.currentTimeMillis()
                val success = processRepository.updateTime(processInstanceId, timeUse, totalTime, now)
                rpcSend.sendResponse(rpcRequest, success)
            }
            
            else -> {
                // No response is sent here, so a caller waiting on this request gets no reply from
                // this handler.
                XCSLog.w(TAG, "Unknown method: ${rpcRequest.method}")
            }
        }
    }
    
    /**
     * 转换为任务字典
     */
    private fun ProcessInfo.toTaskDictionary(): Map<String, Any?> {
        // Keys use the same names that save reads, so a dictionary returned here can be sent back
        // to save and reproduce the row, apart from createdAt and updatedAt, which save
        // recomputes.
        val dict = mutableMapOf<String, Any?>(
            "id" to id,
            "currentStatus" to currentStatus,
            "fileName" to fileName,
            "deviceName" to deviceName,
            "totalTime" to totalTime,
            "snCode" to snCode,
            "cannotReconnect" to cannotReconnect,
            "extInstanceId" to extInstanceId,
            "manualSet" to manualSet,
            "processingMode" to processingMode,
            "processStartPoint" to processStartPoint,
            "projectId" to projectId,
            "hasLaserElement" to hasLaserElement,
            "taskType" to taskType,
            "isMinimized" to isMinimized,
            "timeUse" to timeUse,
            "countTime" to countTime,
            "createdAt" to createdAt,
            "updatedAt" to updatedAt
        )
        
        // 可空字段 - 仅在非空时添加
        finishTime?.let { dict["finishTime"] = it }
        // Nullable fields are left out of the map rather than set to null, so clients see a
        // missing key.
        orderId?.let { dict["orderId"] = it }
        sideId?.let { dict["sideId"] = it }
        
        // 从 orderJsonData 中提取 order 字典
        if (orderJsonData.isNotEmpty()) {
            try {
                // Turns the stored text back into a JsonObject, so the "order" entry is nested
                // JSON rather than a string.
                val orderJson = JsonParser.parseString(orderJsonData).asJsonObject
                dict["order"] = orderJson
            } catch (e: Exception) {
                // Malformed text, or valid JSON that is not an object such as "[1]", is logged and
                // replaced with an empty object, so the "order" key is always present.
                XCSLog.e(TAG, "解析 orderJsonData 失败: ${e.message}")
                dict["order"] = JsonObject()
            }
        } else {
            // 如果没有保存 order 信息，返回空对象
            dict["order"] = JsonObject()
        }
        
        // The map is mutable but built fresh for each row, so changes to it are not shared.
        return dict
    }
}
