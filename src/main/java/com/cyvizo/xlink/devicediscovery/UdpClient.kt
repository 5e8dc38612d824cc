/*
 * Sends one discovery datagram by UDP broadcast or multicast and then collects replies for five
 * seconds. send hands the work to the shared pool, where the socket first sends and then blocks in
 * receive, passing each reply to the listener. A Handler on the main looper fires after 5000 ms,
 * sets isStop and closes the socket. Closing makes the blocked receive throw, so the loop ends
 * through the catch.
 */
package com.cyvizo.xlink.devicediscovery

import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket

class UdpClient(
        private val serviceIp: String,
        private val port: Int,
        private val listener: (String) -> Unit,
        private val useMulticast: Boolean = false
) {
    private var isStop: Boolean = false
    /**
     * Resolved once when the client is constructed; in multicast mode it is also passed to
     * joinGroup, which accepts only a multicast address.
     */
    private val address = InetAddress.getByName(serviceIp)
    /**
     * Timeouts run on the main looper, so cleanup happens on a thread other than the blocked
     * receiver and can end its receive by closing the socket.
     */
    private val handler = Handler(Looper.getMainLooper())


    /**
     * 发送广播
     */
    fun send(data: String) {
        DeviceDiscoveryHelper.threadPool.submit {
            if (useMulticast) {
                sendMulticast(data)
            } else {
                sendUdpBroadcast(data)
            }

        }

    }

    /**
     * 发送组播
     */
    private fun sendMulticast(data: String) {
        try {
            val bytes = data.toByteArray()
            val packet = DatagramPacket(bytes, bytes.size, address, port)
            val multiSocket = MulticastSocket()
            try {
                multiSocket.loopbackMode = true //不发给自己
                multiSocket.joinGroup(address)
                multiSocket.send(packet)
            } catch (e: Exception) {
                // A failed join or send closes the socket here because the timeout that would
                // otherwise close it is not yet scheduled.
                multiSocket.close()
                throw e
            }

            setupTimeout {
                try {
                    isStop = true
                    multiSocket.leaveGroup(address)
                    multiSocket.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // isStop is only checked between datagrams; a receive that is already blocked ends
            // only when the timeout closes the socket.
            while (!isStop) {
                // A reply longer than 1048 bytes is cut to that length.
                val buffer = ByteArray(1048)
                val pack = DatagramPacket(buffer, buffer.size)
                multiSocket.receive(pack)
                val content = String(pack.data, 0, pack.length)
                listener(content)
                println("发现设备 = $content")
            }

        } catch (e: Exception) {
            //报错为正常退出
            e.printStackTrace()
            println("stop multicast socket")
        }
    }

    /**
     * 发送 UDP 广播
     */
    private fun sendUdpBroadcast(data: String) {
        try {
            val bytes = data.toByteArray()
            val packet = DatagramPacket(bytes, bytes.size, address, port)
            val socket = DatagramSocket()
            try {
                socket.send(packet)
            } catch (e: Exception) {
                socket.close()
                throw e
            }
            setupTimeout {
                try {
                    isStop = true
                    socket.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            while (!isStop) {
                val buffer = ByteArray(1048)
                val pack = DatagramPacket(buffer, buffer.size)
                socket.receive(pack)
                val content = String(pack.data, 0, pack.length)
                listener(content)
                println("发现设备 = $content")
            }
        } catch (e: Exception) {
            //报错为正常退出
            e.printStackTrace()
            println("stop UdpBroadcast socket")
        }
    }


    private fun setupTimeout(cleanup: () -> Unit) {
        handler.postDelayed({
            cleanup()
        }, 5000L)
    }


}
