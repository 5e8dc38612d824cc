package com.cyvizo.xcs.ble.util

/**
 * Results of a BleAccessoryUpgradeSession: connection, firmware transfer and raw commands.
 */
interface BleAccessorySessionCallback {
    fun onConnectSuccess()

    fun onConnectFail()

    fun onExitConnect()

    fun onFileTransferProcess(progress: Float)

    fun onFileTransferFail()

    fun onFileTransferSuccess()

    fun onExecuteCmdResult(result: ByteArray)

    fun onReconnectSuccess()

    fun onReconnectFail()

    fun onConnectStatusChanged(isConnect: Boolean)
}
