/*
 * Handles one received datagram: decodes its payload and reports it to the listener. If
 * responseData is set, it sends that text back to the packet's source address and port through the
 * same socket.
 */
package com.cyvizo.xlink.devicediscovery

import java.net.DatagramPacket
import java.net.DatagramSocket

/**
 * 服务收到广播后，并返回数据
 */
class UdpServerThread(
        private val responseData: String?,
        private val packet: DatagramPacket,
        private val socket: DatagramSocket,
        private val listener: (String) -> Unit
) : Runnable {

    private val data = ByteArray(1024)

    override fun run() {
        // Uses length, not the buffer size, so unused buffer bytes are not decoded.
        val content = String(packet.data, 0, packet.length)
        listener(content)
        println("我是UDP服务器，客户端说：$content")

        if(responseData != null) {
            val address = packet.address
            val port = packet.port
            val sendData = responseData.toByteArray()
            val sendPacket = DatagramPacket(sendData, sendData.size, address, port)
            socket.send(sendPacket)
        }
    }
}
