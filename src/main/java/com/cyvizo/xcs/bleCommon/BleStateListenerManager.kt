/*
 * Keeps one Bluetooth state receiver registered through BtSettingHelper and records it so the same
 * object can be unregistered. The flag makes repeated register calls do nothing until unregister
 * has run.
 */
package com.cyvizo.xcs.bleCommon

import android.content.BroadcastReceiver
import android.content.Context
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xcs.logging.XCSLog

object BleStateListenerManager {

    private var isRegistered = false
    private var bluetoothStateReceiver: BroadcastReceiver? = null

    fun register(context: Context, receiver: BroadcastReceiver) {
        // A second register call while already registered ignores its receiver, even a different
        // one.
        if (!isRegistered) {
            XCSLog.i("Ble","registerBleStateListenerManager")
            bluetoothStateReceiver = receiver
            BtSettingHelper.registerBluetoothStateReceiver(context, bluetoothStateReceiver!!)
            isRegistered = true
        }
    }

    fun unregister(context: Context) {
        if (isRegistered && bluetoothStateReceiver != null) {
            XCSLog.i("Ble","unregisterBleStateListenerManager")
            BtSettingHelper.unregisterBluetoothStateReceiver(context, bluetoothStateReceiver!!)
            bluetoothStateReceiver = null;
            isRegistered = false;
        }
    }

}
