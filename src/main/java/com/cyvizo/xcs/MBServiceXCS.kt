/*
 * Bridges a web request to an IRpc and carries the RPC's JSON output back to the web layer.
 * process wraps the request and hands it to the subclass's getIRpc. The RPC emits JSON through
 * rpcSend, which turns it into a WebResponse or an MBEvent tagged with serviceName.
 */
package com.cyvizo.xcs

import android.app.Activity

import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.RpcInstructionSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.RpcResponse

abstract class MBServiceXCS(
    override val delegate: MBResponseDelegate,
    val serviceName: String
) : MBService {

    val TAG = "MBServiceXCS"

    abstract fun getIRpc(): IRpc

    /**
     * Type 0 answers a request through delegate.response, and type 1 pushes an event through
     * delegate.send; any other type is dropped. A missing method becomes "" and missing response
     * data becomes an empty map.
     */
    val rpcSend = RpcInstructionSend {
        val response = Gson().fromJson(it, RpcResponse::class.java)
        if (response.type == 0) {
            delegate.response(
                WebResponse(
                    response.id,
                    serviceName,
                    response.method ?: "",
                    data = response.data ?: mutableMapOf<Any, Any>(),
                    message = response.message,
                    code = response.code
                )
            )
        } else if (response.type == 1) {
            delegate.send(
                MBEvent(
                    serviceName,
                    response.method ?: "",
                    response.data
                )
            )
        }
    }

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // params are serialized back into a JSON string, while id, service and method pass through
        // unchanged.
        val rpcRequest = RpcRequest(request.id, request.service, request.method, params = Gson().toJson(request.params))
        // getIRpc is called for each request, so subclasses return a stored instance to keep RPC
        // state between calls.
        getIRpc().handle(rpcRequest)
    }
}
