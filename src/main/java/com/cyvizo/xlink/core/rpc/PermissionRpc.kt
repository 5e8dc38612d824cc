/*
 * Answers four permission methods by calling PermissionUtil with the host activity and sending
 * back its result, or true for the two that open a settings page. Any other method goes to
 * extMethod, or gets methodNotFound when there is none.
 */
package com.cyvizo.xlink.core.rpc

import android.app.Activity
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.PermissionUtil

/**
 * The permission checks and settings pages PermissionUtil offers; the grant requests, which need
 * the host activity's permission flow, come in through extMethod.
 */
class PermissionRpc(
    private val act: Activity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> (Unit))? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "isGrantedLocationPermission" -> {
                rpcSend.sendResponse(rpcRequest, PermissionUtil.isLocationPermission(act))
            }

            "getGpsStatus" -> {
                rpcSend.sendResponse(rpcRequest, PermissionUtil.getGpsStatus(act))
            }

            "openGpsSettings" -> {
                PermissionUtil.openGpsSettings(act)
                // true is sent as soon as the settings page is asked for, whatever the user then
                // does there.
                rpcSend.sendResponse(rpcRequest, true)
            }

            "openAppDetailPage" -> {
                PermissionUtil.openAppDetailPage(act)
                rpcSend.sendResponse(rpcRequest, true)
            }

            else -> extMethod?.invoke(rpcRequest) ?: rpcSend.methodNotFound(rpcRequest)
        }
    }
}
