/*
 * Registers the "xpermission" service, whose PermissionRpc hands each incoming request to the
 * lambda below, which picks the action by method name. Permission requests and checks go to
 * XcsPermissionUtil with the activity, and the result each helper passes to its callback is sent
 * back as the response to the same request. An unknown method throws NoMatchMethodException
 * carrying the request's service and method.
 */
package com.cyvizo.xcs

import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.rpc.PermissionRpc

class MBServiceXPermissionType(val activity: FragmentActivity) : MBServiceType {
    override val name: String = "xpermission"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {
            /**
             * The lambda captures rpcSend from the enclosing MBServiceXCS, so a reply is sent
             * whenever the permission helper invokes its callback, which may be after the lambda
             * has returned.
             */
            private val iRpc: IRpc =
                PermissionRpc(activity, rpcSend) { request: RpcRequest ->
                    when (request.method) {
                        "grantLocationPermission" -> {  // 定位权限
                            XcsPermissionUtil.grantLocationPermission(activity) { result ->
                                rpcSend.sendResponse(request, result)
                            }
                        }
                        "grantCameraPermission" -> {    // 相机权限
                            XcsPermissionUtil.grantCameraPermission(activity) { result ->
                                rpcSend.sendResponse(request, result)
                            }
                        }
                        "isGrantedInternetPermission" -> { // 是否授权网络
                            // Internet access is always reported as granted, without any check.
                            rpcSend.sendResponse(request, true)
                        }
                        "isGrantedBluetoothPermission" -> {    // 是否授权蓝牙
                            // This only checks Bluetooth permission and replies; asking for it is
                            // the separate grantBluetoothPermission method.
                            XcsPermissionUtil.isGrantedBluetoothPermission(activity) { result ->
                                rpcSend.sendResponse(request, result)
                            }
                        }
                        "grantBluetoothPermission" -> { // 允许使用蓝牙
                            XcsPermissionUtil.grantBluetoothPermission(activity) { result ->
                                rpcSend.sendResponse(request, result)
                            }
                        }
                        else -> throw NoMatchMethodException(request.service, request.method)
                    }
                }

            override fun getIRpc(): IRpc {
                return iRpc
            }
        }
    }
}
