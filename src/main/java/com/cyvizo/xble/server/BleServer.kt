/*
 * Runs an Android BLE peripheral: it opens a GATT server, advertises service UUIDs, builds
 * services from Characteristic descriptions and pushes data to connected clients as notifications.
 * Outgoing data goes through the protocol's packageData, and each packet is set as the
 * characteristic value and notified; the next packet waits until onNotificationSent reports the
 * previous one or a timeout passes. Incoming writes are answered and then handed to the protocol's
 * decodeResult. The protocol reports back through resultListener, which Builder points at
 * messageReceiveListener, and that listener forwards the message to the callback registered under
 * the same device and UUID key. Instances come only from Builder, and initServer must run before
 * the other calls.
 */
package com.cyvizo.xble.server

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.protocol.MessageReceiveListener
import com.cyvizo.xble.protocol.TransferProtocol
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Lint's Bluetooth permission check is silenced for the whole class, so callers must hold the
 * needed runtime permissions before calling any method.
 */
@SuppressLint("MissingPermission")
class BleServer private constructor() {
    companion object {
        private const val TAG = "BleServer"
        // A notification the stack never reports as sent (the client went away) stops the wait.
        private const val NOTIFICATION_SENT_TIMEOUT_MS = 1000L
    }

    /**
     * Assigned only in initServer, so getConnectedDevices and sendToClient throw
     * UninitializedPropertyAccessException if they are called before it.
     */
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * Stays null when Bluetooth was off during initServer, and the advertising methods then do
     * nothing without reporting it.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Null before initServer, after stopServer, or if Bluetooth was off; addService then drops the
     * service, and the list getters return empty lists.
     */
    private var gattServer: BluetoothGattServer? = null
    private var connectionCallback: ConnectionCallback? = null
    /**
     * Only Builder sets this, and sendToClient refuses to run without it.
     */
    private var protocol: TransferProtocol? = null

    // Counted down by onNotificationSent, so a packet goes out only once the one before it has.
    @Volatile
    private var notificationSent = CountDownLatch(0)

    // Keyed by "deviceAddress-serviceUuid-characteristicUuid"
    val msgCallbackMap = hashMapOf<String, ((ByteArray) -> Unit)>()

    /**
     * Builder assigns this listener to the protocol's resultListener, so every decoded incoming
     * message passes through here.
     */
    private val messageReceiveListener: MessageReceiveListener by lazy {
        object : MessageReceiveListener {
            override fun onMessageReceive(
                msg: ByteArray,
                deviceAddress: String,
                serviceUuid: String,
                characteristicUuid: String
            ) {
                // The key must match the format used by addMsgCallback exactly, including UUID
                // letter case; a message with no registered callback is dropped.
                msgCallbackMap["$deviceAddress-$serviceUuid-$characteristicUuid"]?.let {
                    it.invoke(msg)
                }
            }
        }
    }

    fun addMsgCallback(
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String,
        callback: (ByteArray) -> Unit
    ) {
        // A second registration for the same device, service and characteristic replaces the
        // first.
        msgCallbackMap["$deviceAddress-$serviceUuid-$characteristicUuid"] = callback
    }

    fun removeMsgCallback(
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        msgCallbackMap.remove("$deviceAddress-$serviceUuid-$characteristicUuid")
    }

    fun getConnectedDevices(): List<BluetoothDevice> {
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
    }

    fun getServiceList(): List<BluetoothGattService> {
        return gattServer?.services ?: listOf()
    }

    fun getCharacteristicList(serviceUuid: String): List<BluetoothGattCharacteristic> {
        // UUID.fromString throws IllegalArgumentException for a malformed string, while an unknown
        // service gives an empty list.
        return gattServer?.getService(UUID.fromString(serviceUuid))?.characteristics ?: listOf()
    }

    fun initServer(context: Context) {
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // When the adapter is in any state other than STATE_ON, advertiser and gattServer keep
        // their previous values.
        if (bluetoothManager.adapter.state == BluetoothAdapter.STATE_ON) {
            advertiser = bluetoothManager.adapter.bluetoothLeAdvertiser
            gattServer = bluetoothManager.openGattServer(context, GattServerCallback())
        } else {
            Log.e(TAG, "please enable bluetooth!")
        }
    }

    fun startAdvertisement(
        serviceUuids: Array<String>,
        advertiseCallback: AdvertiseCallback,
        settings: AdvertiseSettings = buildAdvertiseSettings(),
        advertiseData: AdvertiseData = buildAdvertiseData(serviceUuids)
    ) {
        // The default settings and data are built even when no advertiser exists, so a malformed
        // UUID still throws here.
        if (advertiser != null) {
            advertiser!!.startAdvertising(settings, advertiseData, advertiseCallback)
            Log.d(TAG, "startAdvertising")
        }
    }

    fun stopAdvertising(advertiseCallback: AdvertiseCallback) {
        if (advertiser != null) {
            advertiser!!.stopAdvertising(advertiseCallback)
            Log.d(TAG, "stopAdvertising")
        }
    }

    /**
     * Each Characteristic turns into one characteristic with only write and notify capabilities,
     * and none is readable.
     */
    fun addService(serviceUuid: String, characteristics: List<Characteristic>) {
        val service = BluetoothGattService(
            UUID.fromString(serviceUuid),
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        characteristics.forEach {
            // For example, writable = true and notifiable = true gives PROPERTY_WRITE or
            // PROPERTY_NOTIFY = 8 or 16 = 24, while neither flag gives 0.
            val property = (if (it.writable) BluetoothGattCharacteristic.PROPERTY_WRITE else 0) or
                    (if (it.notifiable) BluetoothGattCharacteristic.PROPERTY_NOTIFY else 0)
            // A characteristic that is only notifiable gets no permissions at all.
            val permission =
                if (it.writable) BluetoothGattCharacteristic.PERMISSION_WRITE else 0
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    UUID.fromString(it.uuid),
                    property,
                    permission
                )
            )
        }
        // If initServer has not opened a server, the service built above is discarded.
        gattServer?.addService(service)
    }

    fun removeService(serviceUuid: String) {
        gattServer?.let {
            it.removeService(it.getService(UUID.fromString(serviceUuid)))
        }
    }

    /**
     * Registered message callbacks are cleared, and later sendToClient calls throw until
     * initServer opens a new server; advertising is not stopped here.
     */
    fun stopServer() {
        gattServer?.close()
        gattServer = null
        msgCallbackMap.clear()
    }

    /**
     * Blocks the calling thread for up to NOTIFICATION_SENT_TIMEOUT_MS per packet. The device and
     * characteristic are looked up again for each packet, so if the client disconnects partway,
     * the remaining packets are skipped without an error.
     */
    fun sendToClient(data: String, deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        if (protocol == null) {
            throw RuntimeException("Please set a protocol!")
        }
        if (gattServer == null) {
            throw RuntimeException("Server has not been inited!")
        }
        // The string is encoded as UTF-8; with XProtocol it must be JSON that has cmd and msg
        // fields, or packageData throws.
        val dataPkgs = protocol!!.packageData(data.toByteArray())
        for (dataPkg in dataPkgs) {
            val device = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
                .find { device ->
                    device.address == deviceAddress
                }
            // The value is written onto the server's own characteristic object, so it keeps the
            // last packet sent.
            val characteristic = gattServer!!.getService(UUID.fromString(serviceUuid))
                ?.getCharacteristic(UUID.fromString(characteristicUuid))?.apply {
                    value = dataPkg
                }
            if (device != null && characteristic != null) {
                Log.d(TAG, "sendToClient: $data")
                notifyAndWait(device, characteristic)
            }
        }
    }

    /**
     * Works the same as the String overload but hands the bytes to the protocol unchanged.
     */
    fun sendToClient(data: ByteArray, deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        if (protocol == null) {
            throw RuntimeException("Please set a protocol!")
        }
        if (gattServer == null) {
            throw RuntimeException("Server has not been inited!")
        }
        val dataPkgs = protocol!!.packageData(data)
        for (dataPkg in dataPkgs) {
            val device = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
                .find { device ->
                    device.address == deviceAddress
                }
            val characteristic = gattServer!!.getService(UUID.fromString(serviceUuid))
                ?.getCharacteristic(UUID.fromString(characteristicUuid))?.apply {
                    value = dataPkg
                }
            if (device != null && characteristic != null) {
                Log.d(TAG, "sendToClient: $data")
                notifyAndWait(device, characteristic)
            }
        }
    }

    private fun notifyAndWait(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        // A new latch is created before notifying, so the onNotificationSent for this packet
        // counts down this latch and not an earlier one.
        notificationSent = CountDownLatch(1)
        // false requests a notification rather than an indication, so the client sends no
        // acknowledgement; the stack still reports when it has sent it.
        if (gattServer!!.notifyCharacteristicChanged(device, characteristic, false)) {
            // The result of await is ignored, so a timeout just lets the next packet go; if
            // notifying fails to start, there is no wait.
            notificationSent.await(NOTIFICATION_SENT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun buildAdvertiseData(serviceUuids: Array<String>): AdvertiseData {
        // The device name takes space in the advertising packet next to the service UUIDs.
        val builder = AdvertiseData.Builder().setIncludeDeviceName(true)
        serviceUuids.forEach {
            builder.addServiceUuid(ParcelUuid(UUID.fromString(it)))
        }
        return builder.build()
    }

    private fun buildAdvertiseSettings(): AdvertiseSettings {
        // A timeout of 0 keeps advertising going until stopAdvertising is called.
        return AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTimeout(0).build()
    }

    private inner class GattServerCallback : BluetoothGattServerCallback() {
        /**
         * The status is ignored, so a failed send also releases the waiting sender.
         */
        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            notificationSent.countDown()
        }

        override fun onConnectionStateChange(
            device: BluetoothDevice,
            status: Int,
            newState: Int
        ) {
            super.onConnectionStateChange(device, status, newState)
            val success = status == BluetoothGatt.GATT_SUCCESS
            val connected = newState == BluetoothProfile.STATE_CONNECTED
            Log.d(
                TAG, "onConnectionStateChange: Server $device: ${device.name}, " +
                        "success: $success, connected: $connected"
            )
            // The raw newState is passed along with the two derived flags, so the caller can tell
            // apart states other than connected.
            if (connectionCallback != null) {
                connectionCallback!!.onConnectionChange(device.address, success, connected, newState)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            super.onCharacteristicWriteRequest(
                device,
                requestId,
                characteristic,
                preparedWrite,
                responseNeeded,
                offset,
                value
            )
            // Success is answered before decoding, whatever responseNeeded, preparedWrite or
            // offset say.
            gattServer?.sendResponse(
                device,
                requestId,
                BluetoothGatt.GATT_SUCCESS,
                0,
                null
            )
            if (value != null) {
                Log.d(TAG, "onCharacteristicWriteRequest: receive message ${Arrays.toString(value)}")
                // Decoded messages come back through resultListener, keyed by the writing device's
                // address and the written characteristic's service and UUID strings.
                protocol?.decodeResult(
                    value,
                    device.address,
                    characteristic.service.uuid.toString(),
                    characteristic.uuid.toString()
                )
            }
        }
    }

    /**
     * This is the only way to get a BleServer, because its constructor is private.
     */
    class Builder {
        private var transferProtocol: TransferProtocol? = null
        private var onConnectionCallback: ConnectionCallback? = null

        fun setTransferProtocol(protocol: TransferProtocol): Builder {
            this.transferProtocol = protocol
            return this
        }

        fun setOnConnectionCallback(callback: ConnectionCallback): Builder {
            this.onConnectionCallback = callback
            return this
        }

        fun build(): BleServer {
            return BleServer().also {
                it.connectionCallback = this.onConnectionCallback
                // The protocol instance is tied to this server through resultListener, so passing
                // the same protocol to a later build moves its messages to that server.
                it.protocol = this.transferProtocol?.apply {
                    resultListener = it.messageReceiveListener
                }
            }
        }
    }
}
