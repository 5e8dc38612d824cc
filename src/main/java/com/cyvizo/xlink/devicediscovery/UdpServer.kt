/*
 * Listens for UDP datagrams on a fixed port. start launches one pool task that blocks in receive
 * and hands each datagram to a UdpServerThread on another pool task, which reports it as (port,
 * text). stop closes the socket, and a later start reopens it.
 */
package com.cyvizo.xlink.devicediscovery

import java.net.DatagramPacket
import java.net.DatagramSocket

class UdpServer(
    private val port: Int,
    private val responseData: String?,
    private val listener: (Int, String) -> Unit
) {
    private var isStart: Boolean = false

    private var socket = DatagramSocket(port)
    private val data = ByteArray(1024)

    /**
     * 开启 UDP 服务
     */
    fun start() {
        if (isStart) {
            return
        }
        isStart = true
        if (socket.isClosed) {
            socket = DatagramSocket(port)
        }
        val serverSocket = socket

        DeviceDiscoveryHelper.threadPool.submit {
            while (true) {
                // A new array for each packet, because the packet is handed to another task while
                // this loop receives the next one.
                val packet = DatagramPacket(ByteArray(data.size), data.size)

                // It's about to get blocked here
                serverSocket.receive(packet)

                // Processing data
                DeviceDiscoveryHelper.threadPool.submit {
                    UdpServerThread(responseData, packet, serverSocket) {
                        listener(port, it)
                    }.run()
                }
            }
        }
    }

    fun stop(){
        isStart = false
        socket.close()
    }

}
