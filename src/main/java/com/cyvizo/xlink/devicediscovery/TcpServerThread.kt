/*
 * Handles one accepted TCP connection: it reads the peer's whole message, passes it to the
 * listener, then writes responseData if present and closes all streams and the socket. Reading
 * must finish before any reply, so the peer has to shut down or close its output first, otherwise
 * the read loop blocks.
 */
package com.cyvizo.xlink.devicediscovery

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.net.Socket

class TcpServerThread(
        private val responseData: String?,
        private val socket: Socket,
        private val listener: (String) -> Unit
) : Runnable {

    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    var printWriter: PrintWriter? = null


    override fun run() {
        try {
//            获取输入流
            inputStream = socket.getInputStream()
            var received = StringBuilder()
            var content: String
            var buffer = ByteArray(1024)
            var length = -1
            // Loops until read returns -1 at end of stream, appending each chunk of up to 1024
            // bytes.
            while (inputStream!!.read(buffer).also { length = it } != -1) {
                received.append(String(buffer,0, length))
            }
            content = received.toString()
            // Each run of three spaces becomes a comma, e.g. "a   b" becomes "a,b".
            content = content.replace("   ", ",")
            listener(content)
            //Socket关闭输入流
            socket.shutdownInput()
            if(responseData != null) {
                //往输出流中写入
                outputStream = socket.getOutputStream()
                printWriter = PrintWriter(outputStream!!)
                printWriter!!.write(responseData)
                printWriter?.flush()
                socket.shutdownOutput()

            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                printWriter?.close()
                outputStream?.close()
                inputStream?.close()
                socket.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

}
