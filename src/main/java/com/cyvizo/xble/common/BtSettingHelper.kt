/*
 * Wraps Android Bluetooth system calls as stateless helpers for callers holding a Context or
 * Activity. The status and address queries look up the adapter through the BluetoothManager system
 * service and fall back to false or an empty string when there is none. The Activity methods only
 * launch system intents, so the outcome is decided by system UI and is not returned. Registration
 * and removal are paired: the same receiver instance must be passed to both, on the same Context.
 */
package com.cyvizo.xble.common

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings

object BtSettingHelper {
    fun isBluetoothEnable(context: Context): Boolean {
        val bluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // A missing manager or adapter, as on hardware without Bluetooth, is reported as disabled.
        return bluetoothAdapter?.isEnabled ?: false
    }

    // 1. Open bluetooth
    fun enableBlueTooth(activity: Activity): Unit {
        activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    // 2. Close bluetooth
    fun disableBluetooth(activity: Activity): Unit {
        activity.startActivity(Intent("android.bluetooth.adapter.action.REQUEST_DISABLE"))
    }

    // 3. Direct to Bluetooth setting page
    fun jumpBluetoothSetting(activity: Activity): Unit {
        activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    // get bluetooth mac address
    fun getYourDeviceAddress(context: Context): String {
        val bluetoothAdapter: BluetoothAdapter? =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        return bluetoothAdapter?.address ?: ""
    }

    // bluetooth open state receiver
    fun registerBluetoothStateReceiver(context: Context, receiver: BroadcastReceiver) {
        val intentFilter = IntentFilter()
        // Only adapter on/off state changes reach the receiver.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(receiver, intentFilter)
    }

    fun unregisterBluetoothStateReceiver(context: Context, receiver: BroadcastReceiver) {
        // Android throws IllegalArgumentException if this receiver was never registered on this
        // Context.
        context.unregisterReceiver(receiver)
    }
}
