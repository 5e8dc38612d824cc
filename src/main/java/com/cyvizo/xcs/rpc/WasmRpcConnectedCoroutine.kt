package com.cyvizo.xcs.rpc

/**
 * Connects WasmRpc's RIPServiceHelper as a suspend call; returns connect's result as is.
 */
internal suspend fun connectRipService(rpc: WasmRpc): Boolean {
    return rpc.ripServiceHelper.connect()
}
