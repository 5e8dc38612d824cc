package com.cyvizo.xlink.core.rpc

import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest

/**
 * The "xfile" service: every method is handled by the app's extension (FileHelperRpcExtend);
 * without one the page is told the method does not exist.
 */
class FileHelperRpc(
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> (Unit))? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        extMethod?.invoke(rpcRequest) ?: rpcSend.methodNotFound(rpcRequest)
    }
}
