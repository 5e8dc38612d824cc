package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBEvent

/**
 * A device found by a scan; name is null when the device advertised none.
 */
data class BleDeviceResult(val name: String?, val address: String, val rssi: Int)

data class BleService(val uuid: String)

/**
 * A message that arrived on a characteristic of a device.
 */
data class BleReceiveMessage(
    val deviceUuid: String,
    val serviceUuid: String,
    val characteristicUuid: String,
    val msg: ByteArray
) {
    /**
     * Published as bluetooth "receiveMessage" event.
     */
    fun toEvent(): MBEvent {
        return MBEvent("bluetooth", "receiveMessage", this)
    }
}
