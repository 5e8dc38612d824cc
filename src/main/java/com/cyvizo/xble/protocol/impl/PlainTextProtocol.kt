package com.cyvizo.xble.protocol.impl

import com.cyvizo.xble.protocol.TransferProtocol

/**
 * No framing: every packet received is a whole message, and the data to send goes out as one packet.
 */
class PlainTextProtocol : TransferProtocol() {
    override fun decodeResult(
        byteArray: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        resultListener?.onMessageReceive(byteArray, deviceAddress, serviceUuid, characteristicUuid)
    }

    override fun packageData(data: ByteArray): List<ByteArray> {
        return listOf(data)
    }
}
