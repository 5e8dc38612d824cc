package com.cyvizo.xcs.bleCommon

/**
 * A scanned device as sent to the page (field names are the JSON keys).
 */
data class BleDevice(
    val device_title: String,
    val device_location: String,
    val rssi: Int
)
