/*
 * Describes a BLE characteristic by UUID and whether it allows notify and write.
 */
package com.cyvizo.mbservice.ble

data class BleCharacteristic(
    val uuid: String,
    val isSupportNotify: Boolean,
    val isSupportWrite: Boolean
)
