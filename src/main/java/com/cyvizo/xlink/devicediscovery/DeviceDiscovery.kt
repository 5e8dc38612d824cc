/*
 * Keeps at most one TCP and one UDP listener per port and fires one-off TCP and UDP sends.
 * Listeners stay in the two maps until they are stopped, while clients are created per call and
 * not kept.
 */
package com.cyvizo.xlink.devicediscovery

import java.util.HashMap

class DeviceDiscovery {
    private val tcpServerMap = HashMap<Int, TcpServer>()
    private val udpServerMap = HashMap<Int, UdpServer>()

    fun sendTcpData(ip: String, port: Int, data: String) {
        TcpClient(ip, port).send(data)
    }

    fun listenTcp(port: Int, responseData: String?, listener: (Int, String) -> Unit) {
        // The old server must be stopped first: TcpServer binds its port on construction, so
        // binding a port that is still live would fail.
        tcpServerMap[port]?.stop()
        tcpServerMap[port] = TcpServer(port, responseData, listener)
        tcpServerMap[port]?.start()
    }

    fun stopListenTcp(port: Int) {
        tcpServerMap[port]?.stop()
        tcpServerMap.remove(port)
    }

    fun sendUdpData(
        ip: String, port: Int, data: String, useMulticast: Boolean = false,
        listener: (String) -> Unit
    ) {
        UdpClient(ip, port, listener, useMulticast).send(data)
    }

    fun listenUdp(port: Int, responseData: String?, listener: (Int, String) -> Unit) {
        udpServerMap[port]?.stop()
        udpServerMap[port] = UdpServer(port, responseData, listener)
        udpServerMap[port]?.start()
    }

    fun stopListenUdp(port: Int) {
        udpServerMap[port]?.stop()
        udpServerMap.remove(port)
    }

}
