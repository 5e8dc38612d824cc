package com.cyvizo.mbservice.net

/**
 * Data that arrived on a port, as the page receives it in "UDPReceive" and "TCPReceive" events.
 */
data class ReceiveData(val port: Int, val data: String)
