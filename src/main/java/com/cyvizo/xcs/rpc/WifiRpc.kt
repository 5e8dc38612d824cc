/*
 * Dispatches Wi-Fi related RPC calls by method name and answers each through the given IRpcSend,
 * mostly with one immediate sendResponse. Scan and connect requests are instead queued as
 * callbacks on the shared HotspotUtil instance and answered later when that helper reports a
 * result. Method names not handled here go to the optional extMethod hook, or raise
 * NoMatchMethodException when no hook was supplied.
 */
package com.cyvizo.xcs.rpc

import android.net.Network
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.WiFiUtil
import com.cyvizo.xcs.util.hotspots.HotspotConnectRequest
import com.cyvizo.xcs.util.hotspots.HotspotUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.NetUtil

class WifiRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            //is wifi open
            "isWifiOpen" -> {
                var connectState = WiFiUtil.checkWifiIsEnable(act)
                if (connectState) {
                    val currentWifiIP = NetUtil.getLocalIPAddress().hostAddress
                    connectState = "127.0.0.1" != currentWifiIP
                    if (connectState && !TextUtils.isEmpty(currentWifiIP)) {
                        connectState = !currentWifiIP.startsWith("169.254") //169.254 保留的IP段
                    }
                }
                rpcSend.sendResponse(rpcRequest, connectState)
            }
            //is wifi turn on
            "isWifiTurnOn" -> {
                val connectState = WiFiUtil.checkWifiIsEnable(act)
                rpcSend.sendResponse(rpcRequest, connectState)
            }
            //check internet connect, reachable
            "checkInternetConnectReachable" -> {
                val connectState = WiFiUtil.checkInternetConnectReachable(act)
                // Either transport counts as reachable, so mobile data alone answers true.
                val isConnected = connectState.isWifiConnected || connectState.isMobileDataConnected
                rpcSend.sendResponse(rpcRequest, isConnected)
            }
            "getWifiSignalLevel" -> {
                val signalResult = WiFiUtil.getWifiSignalLevel(act)
                rpcSend.sendResponse(rpcRequest, signalResult)
            }
            //get wifi signal info
            "getWifiSignalInfo" -> {
                val infoMap = WiFiUtil.getWifiSignalInfo(act)
                rpcSend.sendResponse(rpcRequest, infoMap)
            }
            //获取wifi列表
            "getWifiList" -> {
                val callback = object : HotspotUtil.HotspotResultCallback {
                    override fun onResult(data: String) {
                        rpcSend.sendResponse(rpcRequest, data)
                    }
                }
                // While a scan is running, the callback only joins the waiting list so it receives
                // that scan's result instead of starting another scan.
                if (HotspotUtil.getInstance(act).isScanning()) {
                    XCSLog.d("WifiRpc", "=================正在扫描中，加入队列=======================${rpcRequest.id} Thread:${Thread.currentThread().id}")
                    HotspotUtil.getInstance(act).addHotspotResultCallback(callback)
                } else {
                    XCSLog.d("WifiRpc", "=================队列空闲=======================${rpcRequest.id} Thread:${Thread.currentThread().id}")
                    // The callback is registered before startScan so it is already in the list
                    // when the scan reports.
                    HotspotUtil.getInstance(act).addHotspotResultCallback(callback)
                    HotspotUtil.getInstance(act).startScan()
                }
            }
            //获取当前连接的wifi名称
            "getWifiName" -> {
                // The SSID reaches the caller only when this lambda runs, after WiFiUtil has dealt
                // with the permission.
                WiFiUtil.getConnectWifiSsidWithPermission(act) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
            }
            //打开wifi列表界面
            "openWifiPage" -> {
                WiFiUtil.openWiFiSettings(act)
                // Answers true as soon as the settings page is requested, not after the user picks
                // a network.
                rpcSend.sendResponse(rpcRequest, true)
            }
            //连接wifi
            "connectWifi" -> {
                //ssid为js传递过来的wifi名
                val callback = object : HotspotUtil.HotspotConnectCallback{
                    override fun onConnectSuccess(network: Network?) {
                        // Success is reported as -1 and failure as 0, so callers must test for
                        // these numbers rather than a boolean.
                        rpcSend.sendResponse(rpcRequest, -1)
                        XCSLog.d("WifiRpc", "=======onConnectSuccess========rpcRequest.id: ${rpcRequest.id} connect result: true")
                    }

                    override fun onConnectFail() {
                        rpcSend.sendResponse(rpcRequest, 0)
                        XCSLog.d("WifiRpc", "=======onConnectFail========rpcRequest.id: ${rpcRequest.id} connect result: false")
                    }

                }
                // Params are expected as a JSON array [ssid, password]; a missing element or
                // non-string value throws into the catch below, which answers 0 like a failed
                // connect.
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val ssid: String
                val password: String
                try {
                     ssid = array.get(0).asString
                     password = array.get(1).asString
                } catch (e: Exception) {
                    XCSLog.d("wifiRpc", "wifi连接信息解析失败")
                    rpcSend.sendResponse(rpcRequest, 0)
                    return
                }
                // When no earlier connect request is pending, this one is queued and the
                // connection attempt starts at once; otherwise it only waits in the queue behind
                // the running one.
                if(HotspotUtil.getInstance(act).isConnectRequestFinish) {
                    HotspotUtil.getInstance(act).addHotspotConnectRequest(HotspotConnectRequest(ssid, password, callback))
                    val scanResult = HotspotUtil.getInstance(act).connectHotspot(ssid, password)
                    XCSLog.d("WifiRpc", "=======连接请求队列没有执行的请求 开始扫描========rpcRequest.id: ${rpcRequest.id} scan result:$scanResult")
                }else {
                    HotspotUtil.getInstance(act).addHotspotConnectRequest(HotspotConnectRequest(ssid, password, callback))
                }

            }
            else -> {
                // Unknown methods fall through to the extension hook; without one the caller gets
                // NoMatchMethodException.
                if (extMethod == null) {
                    throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
                }
                extMethod.invoke(rpcRequest)
            }
        }
    }
}
