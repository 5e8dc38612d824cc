package com.cyvizo.xble.protocol.impl

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.cyvizo.xble.protocol.TransferProtocol
import com.cyvizo.xble.protocol.XProtocolTool
import com.cyvizo.xble.protocol.data.XProtocolPackage

class XProtocol : TransferProtocol() {
    override fun decodeResult(
        byteArray: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        val tool = XProtocolTool.instance
        // The callback is registered on the shared tool on every write, before its data is
        // decoded, capturing this call's device address and UUIDs for the JSON it forwards to the
        // listener.
        tool.setOnReceiveCallback { cmd, data ->
            val xProtocolPackage = XProtocolPackage(cmd, data)
            val json = Gson().toJson(xProtocolPackage)
            resultListener?.onMessageReceive(
                json.toByteArray(),
                deviceAddress,
                serviceUuid,
                characteristicUuid
            )
        }
        tool.onReceivedData(byteArray)
    }

    override fun packageData(data: ByteArray): List<ByteArray> {
        // Input must be JSON that maps onto XProtocolPackage with cmd and msg. Malformed JSON is
        // rethrown unchecked, so callers see a RuntimeException.
        val xProtocolPackage = try {
            Gson().fromJson(String(data), XProtocolPackage::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            throw RuntimeException("Please pass parameters in the format of {cmd: xxx, msg: xxx}!")
        }

        val tool = XProtocolTool.instance
        val dataPkgs = tool.packageProtoData(xProtocolPackage.cmd, xProtocolPackage.msg.toByteArray())
        // Each package becomes its own chunk, and the server sends each chunk as a separate
        // notification.
        return dataPkgs.map { it.bytes }
    }
}
