/*
 * Robolectric tests of the bluetooth service driven through Page. They cover adapter control; the
 * central flow of scan, connect, discovery, write and notification; the peripheral server; and
 * errors for bad params. The shadow adapter, scanner, device and GATT play the hardware: the tests
 * feed scan results and connection changes into them and read back what the service wrote or
 * started.
 */
package com.cyvizo.mbservice.ble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.cyvizo.mbservice.Page
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceBleTest {
    /**
     * One Page per test, built on first use.
     */
    private val page by lazy { Page(MBServiceBleType()) }
    private val adapter by lazy {
        (page.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * One service with one characteristic, used on both the central and the server side.
     */
    private val serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb"
    private val charUuid = "0000fff1-0000-1000-8000-00805f9b34fb"

    /**
     * Every helper call goes to the bluetooth service and waits for its reply.
     */
    private fun ble(method: String, params: String = "{}") = page.call("bluetooth", method, params)

    @Test
    fun adapterControl() {
        shadowOf(adapter).setEnabled(true)
        assertEquals(0, ble("init").code)
        assertEquals(true, ble("isBluetoothEnable").data)
        // Turning the adapter off by broadcast must reach the page as a stateChange event with
        // false.
        page.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        page.await { page.events.any { it.method == "stateChange" && it.data == false } }

        ble("requestOpenBluetooth")
        // Each request is checked through the next activity the shadow saw started.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page.activity).nextStartedActivity.action)
        ble("openSettings")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
        assertEquals(0, ble("dispose").code)
    }

    @Test
    fun centralScansConnectsWritesAndReceives() {
        shadowOf(adapter).setEnabled(true)
        assertEquals(0, ble("startScan").code)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val devices = listOf("11:22:33:44:55:66", "AA:BB:CC:DD:EE:FF").map { adapter.getRemoteDevice(it) }
        shadowOf(devices[0]).setName("Laser")
        // Each result goes to every registered scan callback, with RSSI -40 for the first device
        // and -41 for the second.
        devices.forEachIndexed { i, d -> scanner.scanCallbacks.forEach { it.onScanResult(1, ScanResult(d, null, -40 - i, 0L)) } }
        val list = ble("getDeviceList").data as List<*>
        // The list keeps the order in which results came in, and the name set on the shadow device
        // is reported.
        assertEquals(listOf("11:22:33:44:55:66", "AA:BB:CC:DD:EE:FF"), list.map { (it as BleDeviceResult).address })
        assertEquals("Laser", (list[0] as BleDeviceResult).name)
        assertEquals(0, ble("stopScanning").code)

        val address = devices[0].address
        // post rather than call, because this reply comes only after the connection is reported
        // below.
        val connect = page.post("bluetooth", "connectToDevice", """{"deviceUuid":"$address"}""")
        // The GATT is opened asynchronously; the test waits for it before scripting the
        // peripheral.
        page.await { shadowOf(devices[0]).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(devices[0]).bluetoothGatts.last()
        val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(charUuid),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
        service.addCharacteristic(characteristic)
        // Made discoverable before the connection is reported, so the later service and
        // characteristic lists find them.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(address)
        // The connect reply and a connected event both follow notifyConnection.
        assertEquals(0, page.reply(connect).code)
        assertTrue(page.events.any { it.method == "connected" })

        val services = ble("getServiceList", """{"deviceUuid":"$address"}""").data as List<*>
        assertEquals(listOf(BleService(serviceUuid)), services)
        val chars = ble("getCharacteristicList", """{"deviceUuid":"$address","serviceUuid":"$serviceUuid"}""").data as List<*>
        assertEquals(listOf(BleCharacteristic(charUuid, true, true)), chars)

        // The three ids shared by the write and the notification calls, spliced into each params
        // object.
        val ids = """"deviceUuid":"$address","serviceUuid":"$serviceUuid","characteristicUuid":"$charUuid""""
        // msg is a JSON array of signed byte values, so -3 arrives as the byte -3.
        assertEquals(0, ble("sendMessage", """{"msg":[1,2,-3],$ids}""").code)
        assertArrayEquals(byteArrayOf(1, 2, -3), shadowOf(gatt).latestWrittenBytes)

        assertEquals(0, ble("registerMsgCallback", "{$ids}").code)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        characteristic.value = byteArrayOf(7, 8)
        // The peripheral's notification, as the framework hands it to the GATT callback.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        page.await { page.events.any { it.method == "receiveMessage" } }
        // The event data carries the bytes the peripheral notified.
        val message = page.events.first { it.method == "receiveMessage" }.data as BleReceiveMessage
        assertArrayEquals(byteArrayOf(7, 8), message.msg)

        val disconnect = page.post("bluetooth", "disconnectDevice", """{"deviceUuid":"$address"}""")
        page.await { !shadowOf(gatt).isConnected } // the service registers its answer, then asks the GATT to disconnect
        shadowOf(gatt).notifyDisconnection(address)
        // The disconnect reply and a didLoseConnect event both follow notifyDisconnection.
        page.await { page.responses.any { it.id == disconnect } }
        assertTrue(page.events.any { it.method == "didLoseConnect" })
    }

    @Test
    fun peripheralAdvertisesAndListsItsServices() {
        shadowOf(adapter).setEnabled(true)
        assertEquals(0, ble("initServer").code)
        // The device name goes into the 31-byte advertisement: a short one leaves room for the service.
        adapter.name = "Lab"
        assertEquals(0, ble("startAdvertising", """{"serviceUuids":["$serviceUuid"]}""").code)
        // characteristicInfoList is itself a JSON string inside params, a list of first/second
        // pairs, with its quotes escaped so it survives being embedded.
        val info = """[{\"first\":\"$charUuid\",\"second\":true}]"""
        assertEquals(0, ble("addService", """{"serviceUuid":"$serviceUuid","characteristicInfoList":"$info"}""").code)
        assertEquals(listOf(BleService(serviceUuid)), ble("getServiceListInServer").data)
        val chars = ble("getCharacteristicListInServer", """{"serviceUuid":"$serviceUuid"}""").data as List<*>
        assertEquals(charUuid, (chars.single() as BleCharacteristic).uuid)
        assertEquals(0, ble("stopAdvertising").code)
        // A second stopAdvertising, with nothing advertising, is answered with code 1.
        assertEquals(1, ble("stopAdvertising").code)
        assertEquals(0, ble("stopServer").code)
    }

    @Test
    fun badParamsAreAnsweredWithErrors() {
        // Missing params, null params, an address the scan never saw and an unknown method each
        // get an error message instead of a result.
        assertTrue(ble("getServiceList", """{"x":1}""").message!!.endsWith("There is no param named deviceUuid!"))
        assertTrue(ble("connectToDevice", "null").message!!.endsWith("Params is null"))
        // an address the scan never saw: an error, not a request left waiting
        assertTrue(ble("connectToDevice", """{"deviceUuid":"00:11:22:33:44:55"}""").message!!.contains("not found"))
        assertTrue(ble("nope").message!!.contains("nope"))
    }
}
