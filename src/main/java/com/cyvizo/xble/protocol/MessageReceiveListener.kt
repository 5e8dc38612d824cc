package com.cyvizo.xble.protocol

/**
 * Receives each whole message a TransferProtocol has decoded, with where it came from.
 */
interface MessageReceiveListener {
    fun onMessageReceive(
        msg: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    )
}
