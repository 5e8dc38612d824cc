/*
 * Maps discovery RPC methods onto a DeviceDiscovery instance that it owns for its whole life.
 * Parameters arrive as a JSON string parsed with the shared Gson; most methods read a positional
 * array, while sendMulticast reads a port-keyed object. Every matched method sends one
 * sendResponse once its work is started. Data arriving later from listeners or clients goes out
 * through sendCallback, tied to the same request. Unknown methods are reported as not found.
 */
package com.cyvizo.xlink.devicediscovery

import android.app.Activity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.NetUtil
import com.cyvizo.mbservice.utils.NetWorkUtil
import org.json.JSONObject

class DeviceDiscoveryRpc(
    private val act: Activity,
    private val rpcSend: IRpcSend
) : IRpc {
    /**
     * Holds every listener started through this handler, so stop calls must reach the same
     * instance.
     */
    private val deviceDiscovery = DeviceDiscovery()
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "sendTcpData" -> {
                val param = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                // The host comes from element 0, the port from element 2 and the payload from
                // element 3. The send runs on a pool thread, so the true reply only means the send
                // was queued.
                deviceDiscovery.sendTcpData(param[0].asString, param[2].asInt, param[3].asString)
                rpcSend.sendResponse(rpcRequest, true)
            }

            "listenTcp" -> {
                val param =
                    InstructionParse.gson.fromJson(
                        rpcRequest.params,
                        JsonArray::class.java
                    )
                // The port comes from element 0. No reply text is configured, and the callback
                // carries only the data string, without the port.
                deviceDiscovery.listenTcp(param[0].asInt,null) { _, data ->
                    rpcSend.sendCallback(rpcRequest = rpcRequest, resData = data)
                }
                rpcSend.sendResponse(rpcRequest, true)
            }

            "listenUdp" -> {

                val param =
                    InstructionParse.gson.fromJson(
                        rpcRequest.params,
                        JsonArray::class.java
                    )
                // Unlike listenTcp, each callback carries [port, data].
                deviceDiscovery.listenUdp(param[0].asInt,null) { port, data ->
                    rpcSend.sendCallback(rpcRequest = rpcRequest, resData = arrayListOf(port,data))
                }
                rpcSend.sendResponse(rpcRequest, true)
            }

            "sendMulticast" -> {
                // Every target gets the same payload: a JSON object holding the key, XOR-encoded
                // with that same key.
                val json = JSONObject()
                json.put("key", multicastKey)
                val encodedData = xorEncryptDecrypt(json.toString(), multicastKey)
                val param =
                    InstructionParse.gson.fromJson(
                        rpcRequest.params,
                        JsonObject::class.java
                    )
                // Each key is a port number as text and its value is an array of addresses, so
                // {"5000": [a, b]} sends to a:5000 and b:5000. A non-numeric key throws
                // NumberFormatException.
                val keySet = param.keySet()
                for (key in keySet) {
                    // Without Wi-Fi nothing is sent, yet the response below is still true.
                    if (NetUtil.isWifiConnected(act)) {
                        sendMulticast(key.toInt(), param[key].asJsonArray, encodedData, rpcRequest)
                    }
                }
                rpcSend.sendResponse(rpcRequest, true)
            }

            "sendUdpData" -> {
                val param =
                    InstructionParse.gson.fromJson(
                        rpcRequest.params,
                        JsonArray::class.java
                    )
                // The payload tells the peer where to answer: this device's IP, the target port
                // and a millisecond timestamp used as the request id.
                val json = JSONObject()
                json.put("ip", NetWorkUtil.getIpAddress(act))
                json.put("port", param[1].asInt)
                json.put("requestId", System.currentTimeMillis())

                // Each string the client hands back is forwarded as a callback for this request.
                deviceDiscovery.sendUdpData(param[0].asString, param[1].asInt, json.toString()) {
                    rpcSend.sendCallback(rpcRequest = rpcRequest, resData = it)
                }
                rpcSend.sendResponse(rpcRequest, true)
            }

            "stopListenTcp" -> {
                val param =
                    InstructionParse.gson.fromJson(
                        rpcRequest.params,
                        JsonArray::class.java
                    )
                deviceDiscovery.stopListenTcp(param[0].asInt)
                rpcSend.sendResponse(
                    rpcRequest = rpcRequest,
                    resData = emptyList
                )
            }

            "stopListenUdp" -> {
                val param =
                    InstructionParse.gson.fromJson(
                        rpcRequest.params,
                        JsonArray::class.java
                    )
                deviceDiscovery.stopListenUdp(param[0].asInt)
                rpcSend.sendResponse(
                    rpcRequest = rpcRequest,
                    resData = true
                )
            }

            "getLocalIp" -> {
                rpcSend.sendResponse(
                    rpcRequest = rpcRequest,
                    resData = arrayListOf(NetWorkUtil.getIpAddress(act))
                )
            }

            "getVersion" -> {
                rpcSend.sendResponse(
                    rpcRequest = rpcRequest,
                    resData = arrayListOf(version)
                )
            }

            "dispose" -> {
                rpcSend.sendResponse(
                    rpcRequest = rpcRequest,
                    resData = true
                )
            }

            else -> rpcSend.methodNotFound(rpcRequest)
        }
    }

    /**
     * XOR is its own inverse, so one function both encodes and decodes. Character i uses key
     * character i mod the key length; for example, with a four-character key, index 5 uses key[1].
     */
    private fun xorEncryptDecrypt(input: String, key: String): String {
        val keyLength = key.length
        return input.mapIndexed { index, c ->
            c.code.xor(key[index % keyLength].code).toChar()
        }.joinToString("")
    }

    private fun sendMulticast(
        port: Int,
        jsonArray: JsonArray,
        data: String,
        rpcRequest: RpcRequest
    ) {
        jsonArray.forEach {
            deviceDiscovery.sendUdpData(
                ip = it.asString,
                port = port,
                data = data,
                useMulticast = true
            ) {
                // Strings the client hands back are XOR-decoded with the same key before going out
                // as callbacks.
                rpcSend.sendCallback(
                    rpcRequest, resData = xorEncryptDecrypt(
                        it,
                        multicastKey
                    )
                )
            }
        }
    }

    companion object {
        /**
         * A shared zero-capacity list sent as the stopListenTcp reply.
         */
        val emptyList = ArrayList<String>(0)
        const val version = "1.0.0"
        const val multicastKey = "tool"
    }
}
