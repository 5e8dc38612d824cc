package com.cyvizo.xcs.util

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

object PortUtil {
    /**
     * true when nothing listens on the port on this machine, i.e. a server may bind it.
     */
    fun isPortAvaliable(port: Int): Boolean {
        return try {
            ServerSocket().use {
                it.reuseAddress = true
                it.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
            }
            true
        } catch (e: IOException) {
            false
        }
    }
}
