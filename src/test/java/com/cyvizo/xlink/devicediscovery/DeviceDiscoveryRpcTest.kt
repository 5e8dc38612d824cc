/*
 * Tests that each xnet call is answered through PageTestDouble's call, which returns a reply with
 * data and code, while received datagrams and TCP data come back later as page events; waitFor
 * polls until they arrive. Each test listens before sending and stops afterwards so the port is
 * freed.
 */
package com.cyvizo.xlink.devicediscovery

import android.app.Application
import com.cyvizo.xcs.MBServiceXNetType
import com.cyvizo.xlink.PageTestDouble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket

/** "xnet" (DeviceDiscoveryRpc) through MiddleCenter, talking to itself on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceDiscoveryRpcTest {
    private val page = PageTestDouble { listOf(MBServiceXNetType(it)) }

    private fun eventsOf(method: String) = page.events.filter { it.service == "xnet" && it.method == method }

    @Test
    fun udpDataSentToAListenedPortReachesThePage() {
        // Binding port 0 and closing the socket yields a free port the service can then bind.
        val port = DatagramSocket(0).use { it.localPort }
        assertEquals(true, page.call("xnet", "listenUdp", "[$port]").data)
        assertEquals(true, page.call("xnet", "sendUdpData", """["127.0.0.1",$port]""").data)
        page.waitFor { eventsOf("listenUdp").isNotEmpty() }
        // Each listenUdp event carries a list of the port and the received text.
        val data = eventsOf("listenUdp").single().data as List<*>
        assertEquals(port, (data[0] as Number).toInt())
        assertTrue(data[1] as String, (data[1] as String).contains("\"port\":$port"))
        // A burst: each datagram reaches the page with its own text.
        DatagramSocket().use { s -> (1..6).forEach { s.send(DatagramPacket("d$it".toByteArray(), 2, InetAddress.getLoopbackAddress(), port)) } }
        // Seven events means one from sendUdpData plus the six from the burst.
        page.waitFor { eventsOf("listenUdp").size == 7 }
        // The texts are compared as sets because datagrams may arrive in any order.
        assertEquals((1..6).map { "d$it" }.toSet(), eventsOf("listenUdp").drop(1).map { (it.data as List<*>)[1] }.toSet())

        // The port can be listened on again once the page stopped listening.
        assertEquals(true, page.call("xnet", "stopListenUdp", "[$port]").data)
        assertEquals(0, page.call("xnet", "listenUdp", "[$port]").code)
        page.call("xnet", "stopListenUdp", "[$port]")
    }

    @Test
    fun tcpDataSentToAListenedPortReachesThePage() {
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(true, page.call("xnet", "listenTcp", "[$port]").data)
        assertEquals(true, page.call("xnet", "sendTcpData", """["127.0.0.1","",$port,"a   b"]""").data)
        page.waitFor { eventsOf("listenTcp").isNotEmpty() }
        // The test expects the run of spaces in "a   b" to reach the page as a single comma.
        assertEquals("a,b", eventsOf("listenTcp").single().data)
        // Unlike stopListenUdp, which answers true, stopListenTcp answers an empty list.
        assertEquals(emptyList<Any>(), page.call("xnet", "stopListenTcp", "[$port]").data)
    }

    @Test
    fun unknownMethodIsAnsweredWithAnError() {
        val reply = page.call("xnet", "nope", "[]")
        assertEquals(-1, reply.code)
    }
}
