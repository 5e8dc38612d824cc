/*
 * Maps the page's ping methods onto one PingUtil and reads the host as the first element of the
 * params JSON array. The heartbeat answers its request at once and then sends each later result as
 * a type 1 event carrying the same request id, so the page matches events to the call that started
 * them.
 */
package com.cyvizo.xlink.core.rpc

import android.app.Activity
import com.google.gson.JsonArray
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.PingUtil

/**
 * Reachability of a host the page names (params: [host]): a single check, or a heartbeat that
 * answers true as events while the host answers and false once it stops.
 */
class PingRpc(
    private val act: Activity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> (Unit))? = null
) : IRpc {
    /**
     * One PingUtil per instance, so stopHeartCheck and setIgnorePingResult reach the same one the
     * heartbeat runs on.
     */
    private val pingUtil = PingUtil(act)

    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "pingOnceCheck" -> {
                rpcSend.sendResponse(rpcRequest, pingUtil.pingOnceCheck(host(rpcRequest)))
            }

            "pingHeartCheck" -> {
                pingUtil.pingHeartCheck(host(rpcRequest), object : PingUtil.PingCallback {
                    override fun success() {
                        rpcSend.sendCallback(rpcRequest, true)
                    }

                    override fun fail() {
                        rpcSend.sendCallback(rpcRequest, false)
                    }
                })
                // This reply only confirms that the heartbeat started; its results arrive as
                // events.
                rpcSend.sendResponse(rpcRequest, true)
            }

            "stopHeartCheck" -> {
                pingUtil.stopHeartCheck()
                rpcSend.sendResponse(rpcRequest, true)
            }

            "setIgnorePingResult" -> {
                // params must be a JSON array whose first element is a boolean, e.g. [true].
                val param = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                pingUtil.setIgnorePingResult(param[0].asBoolean)
                rpcSend.sendResponse(rpcRequest, true)
            }

            else -> extMethod?.invoke(rpcRequest) ?: rpcSend.methodNotFound(rpcRequest)
        }
    }

    private fun host(rpcRequest: RpcRequest): String =
        InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)[0].asString
}
