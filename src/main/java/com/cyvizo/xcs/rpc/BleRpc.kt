/*
 * Bridges RPC requests from the xlink layer to a BLE accessory upgrade session. handle dispatches
 * on the method name, starts work on the session and stores the request each asynchronous
 * operation belongs to. The callback object later answers those stored requests through rpcSend,
 * either as a final response or as repeated callbacks for progress and connection status.
 * startConnect has to come first, because it registers the Bluetooth state receiver and
 * initialises the session with this callback before connecting. A system broadcast that Bluetooth
 * turned off is passed on to the session.
 */
package com.cyvizo.xcs.rpc

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xcs.ble.BleAccessoryUpgradeSession
import com.cyvizo.xcs.ble.util.BleAccessorySessionCallback
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import okhttp3.internal.and

class BleRpc(private val act: FragmentActivity, private val rpcSend: IRpcSend) : IRpc {

    /**
     * Created on first use, so nothing is built until a request or the Bluetooth-off broadcast
     * touches it.
     */
    private val bleAccessoryUpgradeSession by lazy {
        BleAccessoryUpgradeSession()
    }

    /**
     * Each handler answers only the request slot of its own operation and does nothing when that
     * slot is null; onConnectFail only logs and leaves startConnectRequest pending.
     */
    private val bleAccessorySessionCallback = object : BleAccessorySessionCallback {
        override fun onConnectSuccess() {
            XCSLog.i("BleRpc", "onConnectSuccess")
            // Answers the stored startConnect request, if any. Clearing startConnectRequest
            // afterwards stops onExitConnect from also failing it.
            startConnectRequest?.let { rpcSend.sendResponse(it, true) }
            // Calls this object's own handler, so a listenConnectStatus subscriber also receives
            // true after the connect response is sent.
            onConnectStatusChanged(true)
            startConnectRequest = null
        }

        override fun onConnectFail() {
            XCSLog.i("BleRpc", "onConnectFail")
        }

        override fun onExitConnect() {
            XCSLog.i("BleRpc", "onExitConnect")
            startConnectRequest?.let {
                rpcSend.sendResponse(it, false)
                startConnectRequest = null
            }
        }

        // Progress goes out with sendCallback rather than sendResponse; the final result comes
        // from onFileTransferSuccess or onFileTransferFail.
        override fun onFileTransferProcess(progress: Float) {
            XCSLog.i("BleRpc", "onFileProcess:${progress}")
            uploadFirmwareRequest?.let { rpcSend.sendCallback(it, progress) }
        }

        override fun onFileTransferFail() {
            XCSLog.i("BleRpc", "onFileTransferFail")
            uploadFirmwareRequest?.let { rpcSend.sendResponse(it, false) }
        }

        override fun onFileTransferSuccess() {
            XCSLog.i("BleRpc", "onFileTransferSuccess")
            uploadFirmwareRequest?.let { rpcSend.sendResponse(it, true) }
        }

        override fun onExecuteCmdResult(result: ByteArray) {
            // Converts each signed byte to its unsigned value: byte -1 (0xFF) becomes 255 and 0x7F
            // stays 127, so the response holds integers from 0 to 255.
            val resultList = ArrayList<Int>(result.size)
            for (byte in result) {
                resultList.add(byte and 0XFF.toUByte().toInt())
            }
            cmdRequest?.let { rpcSend.sendResponse(it, resultList) }
        }

        override fun onReconnectSuccess() {
            XCSLog.i("BleRpc", "onReconnectSuccess")
            reconnectRequest?.let { rpcSend.sendResponse(it, true) }
            // Also pushes a connected status to any listenConnectStatus subscriber.
            onConnectStatusChanged(true)
        }

        override fun onReconnectFail() {
            XCSLog.i("BleRpc", "onReconnectFail")
            reconnectRequest?.let { rpcSend.sendResponse(it, false) }
        }

        override fun onConnectStatusChanged(isConnect: Boolean) {
            XCSLog.i("BleRpc", "onConnectStatusChanged:${isConnect}")
            // Sent as a callback each time, so one listenConnectStatus request receives every
            // later change until disconnect clears the slot.
            listenConnectStatusEventRequest?.let { rpcSend.sendCallback(it, isConnect) }
        }
    }

    private fun registerBluetoothStateListener() {
        XCSLog.i("BleRpc", "registerBluetoothStateListener")
        BtSettingHelper.registerBluetoothStateReceiver(act, bluetoothStateReceiver)
    }

    private fun unregisterBluetoothStateListener() {
        XCSLog.i("BleRpc", "unregisterBluetoothStateListener")
        BtSettingHelper.unregisterBluetoothStateReceiver(act, bluetoothStateReceiver)
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // With Int.MIN_VALUE as the default, an intent without the extra matches neither
            // branch and is ignored.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
            when (state) {
                BluetoothAdapter.STATE_ON -> XCSLog.d("BleRpc", "Bluetooth is on")
                BluetoothAdapter.STATE_OFF -> {
                    XCSLog.d("BleRpc", "Bluetooth is off")
                    // Only the off state reaches the session; STATE_ON is just logged and other
                    // transition states fall through.
                    bleAccessoryUpgradeSession.bluetoothIsOff()
                }
            }
        }
    }

    /**
     * Each slot holds the latest request of one operation, so a second request of the same kind
     * replaces the first and only the newer one is answered.
     */
    private var startConnectRequest: RpcRequest? = null
    private var reconnectRequest: RpcRequest? = null
    private var cmdRequest: RpcRequest? = null
    private var uploadFirmwareRequest: RpcRequest? = null
    private var curRpcRequest: RpcRequest? = null
    private var listenConnectStatusEventRequest: RpcRequest? = null
    override fun handle(rpcRequest: RpcRequest) {
        // Overwritten on every call. Async session callbacks answer the request stored for the
        // operation they belong to.
        curRpcRequest = rpcRequest
        // A method name not listed here falls through without any response.
        when (rpcRequest.method) {
            "grantBluetoothPermission" -> XcsPermissionUtil.grantBluetoothPermission(act) { grant ->
                rpcSend.sendResponse(rpcRequest, grant)
            }

            "isGrantedBluetoothPermission" -> {
                // Answers 0 when granted and -1 otherwise, while grantBluetoothPermission answers
                // with the Boolean itself.
                XcsPermissionUtil.isGrantedBluetoothPermission(act) { grant ->
                    rpcSend.sendResponse(rpcRequest, if (grant) 0 else -1)
                }
            }

            "disconnect" -> {
                // Cleared before disconnecting, so later status changes are no longer pushed to
                // the old subscriber.
                listenConnectStatusEventRequest = null
                bleAccessoryUpgradeSession.disconnect()
                rpcSend.sendResponse(curRpcRequest!!, true)
            }

            "openBluetoothSettingsPage" -> {
                // No response is sent for this method.
                BtSettingHelper.jumpBluetoothSetting(act)
            }

            "isOpenBluetooth" -> {
                rpcSend.sendResponse(curRpcRequest!!, BtSettingHelper.isBluetoothEnable(act))
            }

            "reconnect" -> {
                // Params are three hex strings, with or without a 0x prefix: "0x1A" becomes 26 and
                // "ff" becomes 255. Text that is not hex throws NumberFormatException out of
                // handle.
                val array =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val pca = array[0].asString.removePrefix("0x").toInt(16)
                val vid = array[1].asString.removePrefix("0x").toInt(16)
                val pid = array[2].asString.removePrefix("0x").toInt(16)
                reconnectRequest = rpcRequest
                bleAccessoryUpgradeSession.reConnect(pca, vid, pid)
            }


            "listenConnectStatus" -> {
                // Only stored, with no immediate response; status arrives later through
                // onConnectStatusChanged callbacks.
                listenConnectStatusEventRequest = rpcRequest
            }

            "startConnect" -> {
                val array =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val pca = array[0].asString.removePrefix("0x").toInt(16)
                val vid = array[1].asString.removePrefix("0x").toInt(16)
                val pid = array[2].asString.removePrefix("0x").toInt(16)
                // Stored before the session starts, so its connect callbacks can find the request.
                startConnectRequest = rpcRequest
                registerBluetoothStateListener()
                bleAccessoryUpgradeSession.initSession(
                    act.application,
                    bleAccessorySessionCallback
                )
                bleAccessoryUpgradeSession.startConnect(pca, vid, pid)
            }

            "sendCmdData" -> {
                val array =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val cmdData = ByteArray(array[0].asJsonArray.size())
                for ((index, e) in array[0].asJsonArray.withIndex()) {
                    // Each JSON number is read as a float, truncated to Int and narrowed to its
                    // low 8 bits: 255 becomes byte -1 and 3.9 becomes 3.
                    cmdData[index] = e.asFloat.toInt().toByte()
                }
                cmdRequest = rpcRequest
                bleAccessoryUpgradeSession.executeCommand(cmdData)
            }

            "uploadFirmware" -> {
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val firmware = ByteArray(array[0].asJsonArray.size())
                for ((index, e) in array[0].asJsonArray.withIndex()) {
                    firmware[index] = e.asFloat.toInt().toByte()
                }
                uploadFirmwareRequest = rpcRequest
                bleAccessoryUpgradeSession.startUpgrade(firmware)
            }

            "cancelScan" -> {
                // Stops the Bluetooth state receiver that startConnect registered.
                unregisterBluetoothStateListener()
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The first param is a Boolean and is passed straight to the session.
                val isCancelScan = array[0].asBoolean
                bleAccessoryUpgradeSession.cancelScan(isCancelScan)
                rpcSend.sendResponse(curRpcRequest!!, true)
            }

        }
    }
}
