package com.cyvizo.xlink.core

import com.google.gson.Gson

/**
 * A call from the page: params is the JSON text of the page's parameters (a positional array for
 * the xlink services). type 1 marks a request whose answers are events.
 */
data class RpcRequest(
    val id: Int,
    val service: String,
    val method: String,
    val type: Int = 0,
    val params: String
)

/**
 * type 0 answers a request, type 1 is an event; code 0 is success.
 */
data class RpcResponse(
    val id: Int,
    val method: String?,
    val data: Any? = null,
    val message: String? = null,
    val code: Int = 0,
    val type: Int = 0
)

interface IRpc {
    fun handle(rpcRequest: RpcRequest)
}

interface IRpcSend {
    fun sendResponse(rpcRequest: RpcRequest, resData: Any?)

    fun sendCallback(rpcRequest: RpcRequest, resData: Any?)

    fun sendError(rpcRequest: RpcRequest, code: Int, msg: String?)

    fun methodNotFound(rpcRequest: RpcRequest)
}

object InstructionParse {
    val gson: Gson = Gson()
}

/**
 * Turns each answer into RpcResponse JSON and hands it to send.
 */
class RpcInstructionSend(private val send: (String) -> Unit) : IRpcSend {
    private fun post(response: RpcResponse) = send(InstructionParse.gson.toJson(response))

    override fun sendResponse(rpcRequest: RpcRequest, resData: Any?) =
        post(RpcResponse(rpcRequest.id, rpcRequest.method, resData, type = rpcRequest.type))

    override fun sendCallback(rpcRequest: RpcRequest, resData: Any?) =
        post(RpcResponse(rpcRequest.id, rpcRequest.method, resData, type = 1))

    override fun sendError(rpcRequest: RpcRequest, code: Int, msg: String?) =
        post(RpcResponse(rpcRequest.id, rpcRequest.method, null, msg, code))

    override fun methodNotFound(rpcRequest: RpcRequest) =
        sendError(rpcRequest, -1, "No method named ${rpcRequest.method} in service ${rpcRequest.service}")
}
