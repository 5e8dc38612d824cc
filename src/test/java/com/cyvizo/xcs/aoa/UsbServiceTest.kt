/*
 * Drives UsbService end to end without hardware. A shadow of UsbDeviceConnection plays the machine
 * through two static byte queues. A hand-built UsbDevice carries the AOA interface, and WebSocket
 * clients on the loopback port act as the page's data channels. Each test first attaches the
 * device with the attach broadcast and then the permission broadcast, and waits for connectedState
 * to turn true. It then pushes bytes in one direction or the other and checks which channel
 * receives them. The page fragment collects events such as aoaConnected. Setup renews the queues
 * and AdWifiUtil because both are static and outlive a test.
 */
package com.cyvizo.xcs.aoa

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.xcs.ad.AdWifiUtil
import com.cyvizo.xcs.data.AoAConn
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.LinkedBlockingQueue
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [UsbServiceTest.MachineLink::class])
class UsbServiceTest {
    /** The machine at the other end of the cable: bulk OUT lands in toMachine, bulk IN reads toHost. */
    @Implements(UsbDeviceConnection::class)
    class MachineLink : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            // An IN transfer blocks up to the caller's timeout for the next queued chunk, and
            // returns -1 if none comes, as a failed bulk transfer does. A chunk longer than length
            // is cut, and its tail is lost because poll has already removed it.
            if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                val data = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
                data.copyInto(buffer, 0, 0, minOf(length, data.size))
                return minOf(length, data.size)
            }
            // An OUT transfer keeps a copy of only the first length bytes, since the caller's
            // buffer may be larger and may be reused after the call.
            toMachine.add(buffer.copyOf(length))
            return length
        }

        companion object {
            // New queues each test: a reader of the last test may still be blocked on the old ones.
            var toHost = LinkedBlockingQueue<ByteArray>()
            var toMachine = LinkedBlockingQueue<ByteArray>()
        }
    }

    /** The page: a fragment of the hosting activity that receives the app's events. */
    class PageFragment : Fragment(), MBResponseDelegate {
        /**
         * A concurrent list, since the test thread reads it while events may arrive from other
         * threads.
         */
        val events = CopyOnWriteArrayList<MBEvent>()
        override fun response(response: WebResponse) {}
        override fun send(event: MBEvent) {
            events.add(event)
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private lateinit var page: PageFragment
    private lateinit var controller: ServiceController<UsbService>
    /**
     * Every client opened is kept so that tearDown can close it.
     */
    private val clients = mutableListOf<WebSocketClient>()

    /**
     * Lazy, so the device is built inside the running test's Robolectric environment. Its
     * interface has endpoint 0x81 (IN) and 0x01 (OUT), the two directions the shadow's
     * bulkTransfer tells apart.
     */
    private val device: UsbDevice by lazy {
        val iface = UsbInterface(0, 0, UsbService.AOA_USB_INTERFACE, 255, 255, 0)
        iface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        ))
        val config = UsbConfiguration(1, "aoa", 0, 0)
        config.setInterfaces(arrayOf(iface))
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x18D1, 0x2D00, 0, 0, 0, "makeblock-cm machine", "machine",
            "3.2", arrayOf(config), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String = "1"
            })
    }

    @Before
    fun setUp() {
        MachineLink.toHost = LinkedBlockingQueue()
        MachineLink.toMachine = LinkedBlockingQueue()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        page = PageFragment()
        activity.supportFragmentManager.beginTransaction().add(page, "page").commitNow()
        // Destroying first makes initialize set up a fresh instance for this test's activity,
        // rather than keep one left by an earlier test.
        AdWifiUtil.destroy()
        AdWifiUtil.initialize(activity, true)
        // Only onCreate runs here. The connection comes up later, when attach() sends its
        // broadcasts.
        controller = Robolectric.buildService(UsbService::class.java).create()
    }

    @After
    fun tearDown() {
        // Order of teardown: clients, then the service, then the static AdWifiUtil, so that
        // nothing from this test reaches the next one.
        clients.forEach { it.close() }
        controller.destroy()
        AdWifiUtil.destroy()
    }

    /**
     * Idles the main looper before each check so broadcasts and posted work run, and sleeps 20 ms
     * so background threads get time. It returns the last check instead of failing, so each caller
     * writes its own assertion.
     */
    private fun waitUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Plugs the machine in as the system does: attach broadcast, then the permission answer. */
    private fun attach() {
        // The shadow UsbManager lists the device, with permission already granted, before any
        // broadcast names it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // Idling between the two broadcasts lets the attach receiver finish before the permission
        // answer arrives.
        shadowOf(Looper.getMainLooper()).idle()
        context.sendBroadcast(Intent(UsbService.ACTION_USB_PERMISSION).setPackage(context.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(waitUntil { controller.get().connectedState.value == true })
    }

    private fun client(channel: String): Pair<WebSocketClient, CopyOnWriteArrayList<ByteArray>> {
        val got = CopyOnWriteArrayList<ByteArray>()
        lateinit var ws: WebSocketClient
        // A client object connects once; a new one each try until the server is up.
        assertTrue("websocket connected", waitUntil { ws = newClient(channel, got); ws.connectBlocking(2, TimeUnit.SECONDS) })
        clients.add(ws)
        return ws to got
    }

    /**
     * Port 28900 and the function query parameter choose the channel. Binary frames are copied out
     * of the ByteBuffer into the shared list, and text frames are ignored.
     */
    private fun newClient(channel: String, got: MutableList<ByteArray>) =
        object : WebSocketClient(URI("ws://127.0.0.1:28900/?function=$channel&id=t1")) {
            override fun onOpen(handshakedata: ServerHandshake?) {}
            override fun onMessage(message: String?) {}
            override fun onMessage(bytes: ByteBuffer) {
                got.add(ByteArray(bytes.remaining()).also { bytes.get(it) })
            }
            override fun onClose(code: Int, reason: String?, remote: Boolean) {}
            override fun onError(ex: Exception?) {}
        }

    /**
     * Splits aoaConnected events by their AoAConn connected flag, so attach and detach
     * announcements can be told apart.
     */
    private fun connectedEvents(connected: Boolean) =
        page.events.filter { it.method == "aoaConnected" && (it.data as AoAConn).connected == connected }

    @Test
    fun bytesFlowBothWaysBetweenMachineAndWebSocket() {
        attach()
        // The START command (512 zero bytes) goes out first.
        assertArrayEquals(ByteArray(512), MachineLink.toMachine.poll(10, TimeUnit.SECONDS))
        assertTrue("page told of the connection", waitUntil { connectedEvents(true).any { (it.data as AoAConn).ip == "127.0.0.1" } })

        // A client that named no known channel reaches nothing.
        client("other").first.send(byteArrayOf(9, 9))
        val (ws, got) = client("instruction")
        ws.send(byteArrayOf(1, 2, 3, 4))
        // The stray client's 9,9 was sent first. Had it been forwarded, this poll would return it
        // instead of 1,2,3,4.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), MachineLink.toMachine.poll(10, TimeUnit.SECONDS))

        val packet = byteArrayOf(0xBA.toByte(), 0xBE.toByte(), 0, 0, 2, 0x04, 0, 0, 0, 0, 9, 8)
        // The whole packet is one IN read, and the client must receive it as a single, unchanged
        // binary frame.
        MachineLink.toHost.add(packet)
        assertTrue("machine bytes reach the client", waitUntil { got.isNotEmpty() })
        assertArrayEquals(packet, got[0])
    }

    @Test
    fun framingRoutesByTypeAndDetachTellsThePage() {
        attach()
        // Both channels are open, so each packet can be checked to reach one channel and not the
        // other.
        val (_, instruction) = client("instruction")
        val (_, files) = client("file_stream")
        // A file-stream header announcing 4 bytes, then its payload in a read of its own: both go
        // to the file-stream channel only.
        MachineLink.toHost.add(byteArrayOf(0xBA.toByte(), 0xBE.toByte(), 0, 0, 4, 0x21, 0, 0, 0, 0))
        assertTrue(waitUntil { files.size == 1 })
        MachineLink.toHost.add(byteArrayOf(5, 6, 7, 8))
        assertTrue(waitUntil { files.size == 2 })
        assertArrayEquals(byteArrayOf(5, 6, 7, 8), files[1])
        // An old-protocol packet (no magic, type in byte 5) is routed by that byte.
        MachineLink.toHost.add(byteArrayOf(1, 1, 1, 1, 1, 0x84.toByte()))
        // The instruction channel gets the packet while files stays at 2, which shows the packet
        // went only to the instruction channel.
        assertTrue(waitUntil { instruction.size == 1 })
        assertEquals(2, files.size)

        // The detach is sent without idling. waitUntil idles the looper, which lets the receiver
        // run.
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        assertTrue(waitUntil { controller.get().connectedState.value == false })
        assertTrue("page told of the detach", connectedEvents(false).isNotEmpty())
    }
}
