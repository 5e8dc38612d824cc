package com.cyvizo.xcs.rpc

/**
 * Adapts WasmRpc's connect call to a suspend invocation.
 */
internal class WasmRpcConnectedCoroutine(private val rpc: WasmRpc) {

    /**
     * Returns connect's result as is.
     */
    suspend operator fun invoke(): Boolean {
        return rpc.ripServiceHelper.connect()
    }
}
