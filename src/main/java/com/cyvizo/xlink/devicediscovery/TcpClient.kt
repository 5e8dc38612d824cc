/*
 * Sends one string per TCP connection, doing the connect and write on the shared discovery thread
 * pool so the caller does not wait for the connect.
 */
package com.cyvizo.xlink.devicediscovery

import java.io.PrintWriter
import java.net.Socket

class TcpClient(private val serviceIp: String, private val port: Int) {

    fun send(data: String) {
        DeviceDiscoveryHelper.threadPool.submit {
            Socket(serviceIp, port).apply {
                val outputStream = getOutputStream()
                val printWriter = PrintWriter(outputStream)
                printWriter.write(data)
                printWriter.flush()        //必须flush

                // Half-closing signals end of stream, so a peer reading until EOF gets the whole
                // message.
                shutdownOutput()

                printWriter.close()
                outputStream.close()
                close()
            }
        }
    }

}
