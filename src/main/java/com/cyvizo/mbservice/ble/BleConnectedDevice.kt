package com.cyvizo.mbservice.ble

/**
 * A central connected to the GATT server, as getConnectedDevices reports it to the page.
 */
data class BleConnectedDevice(
    val name: String,
    val address: String
)
