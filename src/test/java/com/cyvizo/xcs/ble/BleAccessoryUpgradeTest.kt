/*
 * Runs the xbluetooth service against Robolectric's Bluetooth shadows. connect() posts
 * startConnect and feeds two scan results to the scanner's callbacks, and only the matching
 * accessory gets a GATT. It then offers the service with its write and notify characteristics and
 * fires the connection. The tests read the frames the code writes through the shadow GATT's latest
 * written bytes. They answer by setting the notify characteristic's value and calling the captured
 * GATT callback directly. The tick lambda advances the main looper by 50 ms on each wait round, so
 * the session's delayed steps keep moving.
 */
package com.cyvizo.xcs.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xcs.MBServiceBluetoothType
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xcs.ble.util.InstructionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.UUID

/** xbluetooth: the accessory is Robolectric's Bluetooth shadows; its notifications go to the code's GATT callback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleAccessoryUpgradeTest {
    private val page = XcsServicePage(FragmentActivity::class.java) { listOf(MBServiceBluetoothType(it)) }
    private val adapter = (page.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Only the first group of the UUID differs between the service and its two characteristics.
     * The rest is shared.
     */
    private fun uuid(head: String) = UUID.fromString("$head-b5a3-f393-e0a9-e50e24dcca9e")
    private val service = BluetoothGattService(uuid("6e400001"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = BluetoothGattCharacteristic(uuid("6e400002"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val notify = BluetoothGattCharacteristic(uuid("6e400003"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private lateinit var gatt: BluetoothGatt
    private var seen: ByteArray? = null
    // The session paces its steps with main-looper delays: let that clock run.
    private val tick = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Raw advertisement: bytes 9..10 the two-letter name, byte 11 the accessory type. */
    private fun advertised(device: BluetoothDevice, type: Int) = ScanResult(device, ScanRecord.parseFromBytes(
        byteArrayOf(2, 1, 6, 10, -1, 0, 0, 0, 0, 'M'.code.toByte(), 'K'.code.toByte(), type.toByte(), 0, 0)), -60, 0L)

    /** The next F0..F7 frame the session writes to the accessory. */
    private fun nextFrame(): ByteArray {
        // A write counts as new when it is a different array from the last one returned (checked
        // by identity), so a repeated frame with equal bytes is still seen as new. tick runs each
        // round so delayed writes happen.
        assertTrue(page.waitFor(10_000, tick) { shadowOf(gatt).latestWrittenBytes.let { it != null && it !== seen } })
        val frame = shadowOf(gatt).latestWrittenBytes.also { seen = it }
        assertEquals(0xF0.toByte(), frame.first())
        assertEquals(0xF7.toByte(), frame.last())
        return frame
    }

    /**
     * Bytes 1..3 after the F0 start byte, as hex with no separator, for example ff1000 for the
     * first upgrade frame.
     */
    private fun op(frame: ByteArray) = InstructionUtil.toHexString(frame.sliceArray(1..3), "")

    /**
     * Pushes a notification straight into the callback the code registered, on the test thread, as
     * if the accessory had answered.
     */
    private fun reply(vararg bytes: Int) {
        notify.value = ByteArray(bytes.size) { bytes[it].toByte() }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)
    }

    private fun connect() {
        // The adapter must be enabled before startConnect. The characteristics go into the service
        // before it is offered for discovery.
        shadowOf(adapter).setEnabled(true)
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        // Posted rather than called, because the reply comes only after the connection set up
        // below.
        val id = page.post("xbluetooth", "startConnect", """["0x45","0x73","0x60"]""")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertTrue(page.waitFor(5000, tick) { scanner.scanCallbacks.isNotEmpty() })
        val other = adapter.getRemoteDevice("11:22:33:44:55:66")
        val target = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // Each callback sees a non-matching device first and then the target. Only the target's
        // type byte equals the 0x45 passed to startConnect, and the check that follows confirms
        // the other device got no GATT.
        scanner.scanCallbacks.toList().forEach {
            it.onScanResult(1, advertised(other, 0x46))
            it.onScanResult(1, advertised(target, 0x45))
        }
        assertTrue(page.waitFor(5000, tick) { shadowOf(target).bluetoothGatts.isNotEmpty() })
        assertTrue(shadowOf(other).bluetoothGatts.isEmpty())
        gatt = shadowOf(target).bluetoothGatts.last()
        // The service has to be discoverable before notifyConnection, so the discovery after
        // connecting finds both characteristics.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(target.address)
        assertTrue(page.waitFor(10_000, tick) { page.responses.any { it.id == id } })
        assertEquals(true, page.responses.single { it.id == id }.data)
    }

    @Test
    fun upgradeSendsTheFirmwareInF0F7FramesInOrder() {
        connect()
        // 100 bytes with varied values. The upgrade sends them as two parts, so the progress
        // events read 50 after part 1 and 100 after part 2.
        val firmware = ByteArray(100) { (it * 7).toByte() }
        val id = page.post("xbluetooth", "uploadFirmware", "[${firmware.joinToString(",", "[", "]")}]")
        assertEquals("ff1000", op(nextFrame()))
        reply(0xF0, 0x45, 0x10, 0, 0, 0xF7) // type 0, mode 0: already in the boot loader
        assertEquals("456107", op(nextFrame())) // file header
        reply(0xF0, 0x45, 0x61, 0x07, 0, 0, 1, 0xF7)
        val sent = (1..2).flatMap { part ->
            val frame = nextFrame()
            assertEquals("456107", op(frame))
            // Each part is answered with its own part number before the next part frame is
            // awaited.
            reply(0xF0, 0x45, 0x61, 0x07, 0, part, 1, 0xF7)
            // after the part number and length (3 bytes each): each byte as two 7-bit halves, then checksum, F7
            (10 until frame.size - 2 step 2).map { ((frame[it].toInt() and 0x7F) or (frame[it + 1].toInt() shl 7)).toByte() }
        }
        assertEquals(firmware.toList(), sent)
        assertEquals("456108", op(nextFrame())) // transfer result
        reply(0xF0, 0x45, 0x61, 0x08, 1, 0xF7)
        assertEquals("4511", op(nextFrame()).take(4)) // reboot
        assertTrue(page.waitFor(10_000, tick) { page.responses.any { it.id == id } })
        assertEquals(true, page.responses.single { it.id == id }.data)
        assertEquals(listOf(50.0, 100.0), page.events.filter { it.method == "uploadFirmware" }.map { (it.data as Number).toDouble() })
    }

    @Test
    fun aDropMidUpgradeFailsTheUploadAndTellsThePage() {
        connect()
        // Sent with no reply expected, only so that the page receives the status event the drop
        // causes.
        page.send("xbluetooth", "listenConnectStatus", "[]")
        val id = page.post("xbluetooth", "uploadFirmware", "[[1,2,3]]")
        // Taking the first frame shows the upload is under way, so the drop comes while the upload
        // waits for its reply.
        nextFrame()
        shadowOf(gatt).notifyDisconnection(gatt.device.address)
        assertTrue(page.waitFor(5000, tick) { page.responses.any { it.id == id } })
        assertEquals(false, page.responses.single { it.id == id }.data)
        assertTrue(page.events.any { it.method == "listenConnectStatus" && it.data == false })
    }

    @Test
    fun aCommandIsSentAsGivenAndAnsweredWithTheFirstReplyThatIsNotAnAck() {
        connect()
        val id = page.post("xbluetooth", "sendCmdData", "[[240,69,16,0,85,247]]")
        assertEquals(listOf(0xF0, 0x45, 0x10, 0, 0x55, 0xF7).map { it.toByte() }, nextFrame().toList())
        reply(0xF0, 0x45, 0x15, 1, 0x5B, 0xF7) // general ack: not the answer
        reply(0xF0, 0x45, 0x10, 1, 2, 0x58, 0xF7)
        assertTrue(page.waitFor(5000, tick) { page.responses.any { it.id == id } })
        // Reply data passes through JSON, so the bytes come back as unsigned doubles (240 for F0),
        // and the ack before it is not among them.
        assertEquals(listOf(240.0, 69.0, 16.0, 1.0, 2.0, 88.0, 247.0), page.responses.single { it.id == id }.data)
    }
}
