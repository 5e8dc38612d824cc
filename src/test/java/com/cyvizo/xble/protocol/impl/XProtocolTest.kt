/*
 * Checks XProtocol framing both ways: packageData splits a {cmd, msg} JSON into A5 5A frames, and
 * decodeResult on a listener-bearing receiver puts them back together. The receiver passes each
 * finished message to the listener, which parses it as XProtocolPackage and records the device
 * address. One test splits a message across two devices, one corrupts the end frame's last byte,
 * and one passes data that is not a package.
 */
package com.cyvizo.xble.protocol.impl

import com.cyvizo.xble.protocol.MessageReceiveListener
import com.cyvizo.xble.protocol.data.XProtocolPackage
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** XProtocol's A5 5A framing: a message split into 13-byte frames and put back together. */
class XProtocolTest {
    private val received = mutableListOf<XProtocolPackage>()
    private val senders = mutableListOf<String>()
    /**
     * Each finished message reaches the listener as JSON bytes and is parsed back into a package.
     */
    private val receiver = XProtocol().apply {
        resultListener = object : MessageReceiveListener {
            override fun onMessageReceive(msg: ByteArray, deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
                received.add(Gson().fromJson(String(msg), XProtocolPackage::class.java))
                senders.add(deviceAddress)
            }
        }
    }

    /**
     * Feeds every frame as a write from one fixed device address.
     */
    private fun feed(packets: List<ByteArray>) =
        packets.forEach { receiver.decodeResult(it, "AA:BB:CC:DD:EE:FF", "svc", "chr") }

    @Test
    fun messageSplitIntoFramesArrivesWhole() {
        val msg = "{\"ssid\":\"lab\",\"password\":\"twenty-six chars\"}"
        val packets = XProtocol().packageData(Gson().toJson(XProtocolPackage(7, msg)).toByteArray())
        // start, ceil(len / 13) data frames, end
        assertEquals(2 + (msg.length + 12) / 13, packets.size)
        packets.forEach { assertEquals(0xA5.toByte(), it[0]); assertEquals(0x5A.toByte(), it[1]) }
        feed(packets.dropLast(1))
        // the end frame comes in a write of another device: the message is that device's
        receiver.decodeResult(packets.last(), "11:22:33:44:55:66", "svc", "chr")
        // The frames fed from the first device are not lost when the end frame arrives from a
        // second device.
        assertEquals(listOf(XProtocolPackage(7, msg)), received)
        assertEquals(listOf("11:22:33:44:55:66"), senders)
    }

    @Test
    fun frameWithBadCheckByteIsDropped() {
        val packets = XProtocol().packageData("{\"cmd\":3,\"msg\":\"hello\"}".toByteArray())
        val end = packets.last()
        // Only the last byte changes, so the end frame's check byte no longer matches.
        val badEnd = end.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        feed(packets.dropLast(1) + listOf(badEnd))
        // A bad end frame completes nothing.
        assertTrue(received.isEmpty())
        // The good end frame still completes the message, so the data frames buffered before the
        // bad one were kept.
        feed(listOf(end))
        assertEquals(listOf(XProtocolPackage(3, "hello")), received)
    }

    @Test
    fun dataThatIsNotAPackageIsRefused() {
        val e = runCatching { XProtocol().packageData("not json {".toByteArray()) }.exceptionOrNull()
        // Data that cannot be parsed as a package fails with this message before any framing.
        assertEquals("Please pass parameters in the format of {cmd: xxx, msg: xxx}!", e?.message)
    }
}
