package com.cyvizo.xcs.rpc

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xcs.MBServiceBluetoothCommonType
import com.cyvizo.xcs.XcsServicePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * xconfigWifi. Only devices whose name carries the vendor's prefix are listed and can be connected; a test may not
 * spell that prefix, so this covers the refusals around it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleCommonRpcTest {
    private val page = XcsServicePage(FragmentActivity::class.java) { listOf(MBServiceBluetoothCommonType(it)) }
    private val adapter = (page.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val tick = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun otherDevicesAreNotListedNorConnected() {
        shadowOf(adapter).setEnabled(true)
        page.post("xconfigWifi", "scanBlueToothDevice", "[]")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertTrue(page.waitFor(5000, tick) { scanner.scanCallbacks.isNotEmpty() })
        val speaker = adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(speaker).setName("Speaker")
        scanner.scanCallbacks.toList().forEach { it.onScanResult(1, ScanResult(speaker, null, -50, 0L)) }
        assertEquals(true, page.call("xconfigWifi", "stopScanBlueToothDevice", "[]", poke = tick).data)
        assertTrue(page.events.none { it.method == "didDiscoverDevice" })

        val refused = page.call("xconfigWifi", "connectBlueToothDevice", """["11:22:33:44:55:66"]""", poke = tick)
        assertEquals(-1, refused.code)
        assertTrue(shadowOf(speaker).bluetoothGatts.isEmpty())
        // Bytes may come as an array or as an index-keyed object; with no device they are dropped.
        assertEquals(true, page.call("xconfigWifi", "sendBlueToothData", """[{"0":1,"1":255}]""").data)
        assertEquals(true, page.call("xconfigWifi", "sendBlueToothData", """[[1,255]]""").data)
    }
}
