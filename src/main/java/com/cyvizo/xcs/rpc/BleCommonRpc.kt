/*
 * Routes RPC requests by method name to a BleCommon instance that scans, connects, disconnects and
 * writes bytes, and sends results back through IRpcSend as direct responses or as callbacks. Scan
 * results, device notifications and connection-state changes go out on RpcRequest objects that are
 * built lazily once and then reused. The connectAnswered flag keeps the failure and disconnect
 * paths from answering a connect request that already has a reply. A Bluetooth-state receiver
 * registered on each scan tells BleCommon when the adapter turns off.
 */
package com.cyvizo.xcs.rpc

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonArray
import com.cyvizo.xcs.bleCommon.BleCommon
import com.cyvizo.xcs.bleCommon.BleDevice
import com.cyvizo.xcs.bleCommon.BleStateListenerManager
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.TypeUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest

class BleCommonRpc(private val act: FragmentActivity, private val rpcSend: IRpcSend) : IRpc {

    companion object {
        //日志TAG
        private var TAG: String = BleCommonRpc::class.java.simpleName
    }

    private lateinit var scanRpcRequest: RpcRequest
    private lateinit var connectRpcRequest: RpcRequest
    /**
     * Starts true so a fail or disconnect callback arriving before any connect request sends no
     * error and never reads the uninitialised connectRpcRequest.
     */
    private var connectAnswered = true

    private lateinit var sendBluetoothDataRequest: RpcRequest

    /**
     * Built from the first scan request and kept, so later scan results still carry that first
     * request's id and service.
     */
    private var didDiscoverDevice: RpcRequest? = null   // 扫描结果
    private var didReceiveData: RpcRequest? = null      // 接受数据

    private var connectStatusChange: RpcRequest? = null // 连接状态回调，如果为null，在使用前自动生成

    //蓝牙公共类
    private var bleCommon: BleCommon = BleCommon(act)


    /**
     * Unknown method names fall through to the empty branch and get no response at all.
     */
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "connectBlueToothDevice" -> {
                // 连接蓝牙设备
                XCSLog.i(TAG, "==>connectBlueToothDevice")
                try {
                    val jsonArray = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                    XCSLog.i(TAG, "==>connectBlueToothDevice $jsonArray")
                    val uuid = jsonArray[0].asString
                    // The request is stored and the flag cleared before commandConnectBle, so a
                    // callback fired during that call finds a pending request to answer.
                    connectRpcRequest = rpcRequest
                    connectAnswered = false
                    bleCommon.setBleConnectCallback(bleConnectCallback)
                    bleCommon.commandConnectBle(uuid)
                } catch (e: Exception) {
                    XCSLog.e(TAG, "connectBle error ${e.message}")
                    // Marks the request as answered so a later fail or disconnect callback does
                    // not send a second error for it.
                    connectAnswered = true
                    rpcSend.sendError(rpcRequest, -1, "连接失败")
                }
            }
            "disconnectBlueToothDevice" -> {
                // 断开蓝牙设备
                XCSLog.i(TAG, "==>disconnectBlueToothDevice")
                // Removes the Bluetooth-state receiver that the scan branch registers.
                BleStateListenerManager.unregister(act)

                bleCommon.commandDisconnectBle()
                rpcSend.sendResponse(rpcRequest, true)
            }
            "scanBlueToothDevice" -> {
                // 扫描蓝牙设备
                BleStateListenerManager.register(act, bluetoothStateReceiver);
                 // Scanning gets no direct response; every device found is reported through the
                 // didDiscoverDevice callback instead.
                 this.scanRpcRequest = rpcRequest
                if (didDiscoverDevice == null) {
                    didDiscoverDevice = RpcRequest(this.scanRpcRequest.id, this.scanRpcRequest.service, "didDiscoverDevice", 1, this.scanRpcRequest.params)
                }
                bleCommon.setScanBleResultCallback(scanBleResultCallback)
                bleCommon.commandStartScan()
            }
            "stopScanBlueToothDevice" -> {
                // 停止蓝牙扫描
                XCSLog.i(TAG, "==>stopScanBlueToothDevice")
                bleCommon.commandStopScan()
                rpcSend.sendResponse(rpcRequest, true)
            }
            "sendBlueToothData" -> {
                // 发送数据给蓝牙设备
                this.sendBluetoothDataRequest = rpcRequest
                if (didReceiveData == null) {
                    didReceiveData = RpcRequest(sendBluetoothDataRequest.id, sendBluetoothDataRequest.service, "didReceiveData", 1, "")
                }
                // The first parameter may be an array such as [1,2] or an object such as
                // {"a":1,"b":2}, whose values are taken in entry order.
                val arrAny = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)[0]
                val arr: com.google.gson.JsonArray
                if (arrAny.isJsonArray) {
                    arr = arrAny.asJsonArray
                } else if (arrAny.isJsonObject) {
                    arr = TypeUtil.toJsonArray(arrAny.asJsonObject.entrySet().map { x -> x.value })
                } else {
                    // A first parameter that is neither an array nor an object ends the call
                    // without any response.
                    return
                }
                val size = arr.size()
                XCSLog.i(TAG, "==>sendBlueToothData $arr")
                // Each value is read as a float, truncated to an int and then cut to its low 8
                // bits, so 300.7 becomes 300 and then 44, and -1 becomes 0xFF.
                val cmdBytes = ByteArray(size) { index-> arr[index].asFloat.toInt().toByte() }
                // 发送命令
                bleCommon.commandSendCmdData(cmdBytes)
                rpcSend.sendResponse(sendBluetoothDataRequest, true)
            }
            else -> { }
        }
    }

    private val bleConnectCallback = object : BleCommon.BleConnectCallback {
        override fun onConnectSuccess() {
            XCSLog.d(TAG, "==> onConnectSuccess 连接成功")
            rpcSend.sendResponse(connectRpcRequest, true)
            connectAnswered = true

            if (connectStatusChange == null) {
                // Unlike the other callback requests, this one uses a fixed id of 1 and a fixed
                // service name rather than values from an incoming request.
                connectStatusChange = RpcRequest(1, "xconfigWifi", "connectStatusChange", 1, "")
            }
            rpcSend.sendCallback(connectStatusChange!!, true)
        }

        override fun onConnectFail() {
            XCSLog.d(TAG, "==> onConnectFail 连接失败")
            // Once the connect request has been answered, a later failure is only logged.
            if (connectAnswered) return
            rpcSend.sendError(connectRpcRequest, -1, "连接失败")
            connectAnswered = true
        }

        override fun onDeviceDisconnect(connect: Boolean) {
           XCSLog.d(TAG, "==> onDeviceDisconnect 主动断开连接" + connect)
            if (connectStatusChange == null) {
                connectStatusChange = RpcRequest(1, "xconfigWifi", "connectStatusChange", 1, "")
            }
            // The connect flag is forwarded unchanged as the new status value, and an unanswered
            // connect request is then failed.
            rpcSend.sendCallback(connectStatusChange!!, connect)
            if (!connectAnswered) {
                connectAnswered = true
                rpcSend.sendError(connectRpcRequest, -1, "连接失败")
            }
        }

        override fun onNotify(bytes: ByteArray) {
            // Each signed byte is widened as unsigned, so a byte of -1 is reported as 255.
            val intArray: List<Int> = bytes.map { byte -> byte.toUByte().toInt() }
            XCSLog.d(TAG, "==> onNotify 发送指令回复" + bytes.decodeToString())
            // Notifications that arrive before any sendBlueToothData call are dropped, because
            // didReceiveData is still null.
            didReceiveData?.let { rpcSend.sendCallback(it, intArray) }
        }
    }

    private val scanBleResultCallback = object : BleCommon.ScanBleResultCallback {
        override fun onResult(data: BleDevice) {
            XCSLog.d(TAG, "==> 获取到的蓝牙设备是$data")
            // Covers results that arrive before any scan request has built the callback request.
            if (didDiscoverDevice == null) {
                didDiscoverDevice = RpcRequest(
                    scanRpcRequest.id,
                    scanRpcRequest.service,
                    "didDiscoverDevice",
                    1,
                    scanRpcRequest.params
                )
            }
            rpcSend.sendCallback(didDiscoverDevice!!, data)
        }
    }

    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing state extra reads as ERROR and matches neither branch; STATE_ON is only
            // logged.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_OFF) {
                XCSLog.d("BleRpc", "Bluetooth is off")
                bleCommon.bluetoothIsOff()
            } else if (state == BluetoothAdapter.STATE_ON) {
                XCSLog.d("BleRpc", "Bluetooth is on")
            }
        }
    }
}
