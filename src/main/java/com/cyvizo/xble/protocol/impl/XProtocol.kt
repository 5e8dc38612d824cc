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
        val xpm = XProtocolTool.instance
        xpm.onReceivedData(byteArray)
        // The callback is registered on the shared tool on every write, capturing this call's
        // device address and UUIDs for the JSON it forwards to the listener.
        xpm.setOnReceiveCallback { cmd, data ->
            val xpp = XProtocolPackage(cmd, data.toString())
            val json = Gson().toJson(xpp)
            resultListener?.onMessageReceive(
                json.toByteArray(),
                deviceAddress,
                serviceUuid,
                characteristicUuid
            )
        }
    }

    override fun packageData(data: ByteArray): List<ByteArray> {
        // Input must be JSON that maps onto XProtocolPackage with cmd and msg. Malformed JSON is
        // rethrown unchecked, so callers see a RuntimeException.
        val xpp = try {
            Gson().fromJson(String(data), XProtocolPackage::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            throw RuntimeException("Please pass parameters in the format of {cmd: xxx, msg: xxx}!")
        }

        val xpm = XProtocolTool.instance
        val dataPkgs = xpm.packageProtoData(xpp.cmd, xpp.msg.toByteArray())
        // Each package becomes its own chunk, and the server sends each chunk as a separate
        // notification.
        return dataPkgs.map { it.bytes }
    }
}
