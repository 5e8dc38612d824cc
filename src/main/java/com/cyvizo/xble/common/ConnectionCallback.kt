/*
 * Callbacks reporting connection progress for a device identified by its address.
 */
package com.cyvizo.xble.common

interface ConnectionCallback {
    fun onConnecting(deviceAddress: String) {}

    fun onConnectionChange(deviceAddress: String, isSuccess: Boolean, connected: Boolean, status:Int)
}
