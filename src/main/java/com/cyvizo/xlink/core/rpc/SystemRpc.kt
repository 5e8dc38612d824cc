/*
 * Answers a few platform queries over the RPC channel and hands every other method name to the
 * optional extension handler.
 */
package com.cyvizo.xlink.core.rpc

import android.app.Activity
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.mbservice.utils.NetWorkUtil

class SystemRpc(
    private val act: Activity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> (Unit))? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "getFontPaths" -> {
                rpcSend.sendResponse(rpcRequest, "/system/fonts")
            }

            "getPlatform" -> {
                rpcSend.sendResponse(rpcRequest, "Android")
            }

            "getLocalIp" -> {
                // Resolved on each call, so the reply reflects the network state at request time.
                rpcSend.sendResponse(rpcRequest, NetWorkUtil.getIpAddress(act))
            }

            else -> {
                // With no extension handler, unmatched methods are dropped and no response is
                // sent.
                extMethod?.invoke(rpcRequest)
            }
        }
    }
}
