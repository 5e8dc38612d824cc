package com.cyvizo.mbservice.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xble.common.ConnectionCallback

/**
 * Keeps the latest scan result of each device in the service's deviceList.
 */
class MBServiceBleScanCallback(private val service: MBServiceBle) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        synchronized(service.deviceList) {
            val index = service.deviceList.indexOfFirst { it.device.address == result.device.address }
            if (index >= 0) {
                service.deviceList[index] = result
            } else {
                service.deviceList.add(result)
            }
        }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }
}

/**
 * Answers the pending connect or disconnect of a device with (isSuccess, isConnected), and tells
 * the page when a device connects or loses its connection.
 */
class MBServiceBleConnectionCallback(private val service: MBServiceBle) : ConnectionCallback {

    val callbacks: MutableMap<String, (Boolean, Boolean) -> Unit> = mutableMapOf()

    override fun onConnectionChange(deviceAddress: String, isSuccess: Boolean, connected: Boolean, status: Int) {
        if (isSuccess && connected) {
            // getServiceList reads the services that discovery finds.
            service.bleClient.discoverServices(deviceAddress)
            service.delegate.send(BleConnectedEvent(deviceAddress).toEvent())
        } else if (!connected) {
            service.delegate.send(BleDisconnectEvent(deviceAddress).toEvent())
        }
        callbacks[deviceAddress]?.invoke(isSuccess, connected)
    }
}

/**
 * Tells the page when the Bluetooth adapter is turned on (true) or off (false).
 */
class MBServiceBleReceiver(private val service: MBServiceBle) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> service.delegate.send(MBEvent("bluetooth", "stateChange", true))
            BluetoothAdapter.STATE_OFF -> service.delegate.send(MBEvent("bluetooth", "stateChange", false))
        }
    }
}

/**
 * Answers startAdvertising once the advertisement started or failed.
 */
class MBServiceBleAdvertiseCallback(
    private val callback: (Response) -> Unit,
    private val request: Request
) : AdvertiseCallback() {

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        callback.invoke(Response(request.header))
    }

    override fun onStartFailure(errorCode: Int) {
        callback.invoke(Response(request.header, null, ProcessException("Start advertise error: $errorCode")))
    }
}
