/*
 * Accepts TCP connections on one port in a background loop and hands each client to a
 * TcpServerThread on the shared pool. That thread's callback is forwarded to the listener together
 * with this port.
 */
package com.cyvizo.xlink.devicediscovery

import java.net.ServerSocket

class TcpServer(
    private val port: Int,
    private val responseData: String?,
    private val listener: (Int, String) -> Unit
) {
    @Volatile
    private var isStart = false
    /**
     * The port is bound as soon as the object is built, so construction throws if the port is
     * taken.
     */
    private val serverSocket = ServerSocket(port)

    fun start() {
        if (isStart) return
        isStart = true
        Thread {
            while (isStart) {
                try {
                    val clientSocket = serverSocket.accept()
                    DeviceDiscoveryHelper.threadPool.submit(
                        TcpServerThread(
                            responseData,
                            clientSocket
                        ) { listener(port, it) })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    fun stop() {
        isStart = false
        // Closing the socket makes the blocked accept throw; after the exception is printed, the
        // loop sees isStart false and exits.
        serverSocket.close()
    }
}
