package com.cyvizo.xble.client

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.MessageReceiveListener
import com.cyvizo.xble.protocol.TransferProtocol

import java.util.Arrays
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * BleClient is a class responsible for managing BLE (Bluetooth Low Energy) client operations,
 * such as scanning for devices, establishing connections, sending and receiving messages, and managing
 * various Bluetooth-related tasks. This class provides a builder pattern for easy configuration and
 * encapsulates essential BLE client functionalities.
 */
class BleClient private constructor() {

    // The main protocol used for handling data transfer and decoding incoming messages.
    private var protocol: TransferProtocol? = null

    // The Bluetooth LE Scanner used for discovering nearby BLE devices.
    private var scanner: BluetoothLeScanner? = null

    // The ScanConfiguration used for configuring scanning behavior.
    private var scanConfiguration: ScanConfiguration? = null

    // The ScanConfiguration the running scan was started with, used to stop that same scan.
    private var activeScanConfiguration: ScanConfiguration? = null

    // Callback to handle changes in connection state with a remote BLE server.
    private var connectionCallback: ConnectionCallback? = null

    // Callback to handle changes in the Maximum Transmission Unit (MTU) size.
    private var onMtuChange: ((deviceAddress: String, mtu: Int) -> Unit)? = null

    // Callback to handle the discovery of services on a BLE device.
    private var onServiceDiscoveredCallback: ((deviceAddress: String, list: MutableList<BluetoothGattService>) -> Unit)? =
        null

    // A map to store GATT (Generic Attribute Profile) instances for different devices.
    // These instances are used to manage connections and communication with BLE devices.
    private val gattMap: HashMap<String, BluetoothGatt> = HashMap()

    // A MessageReceiveListener instance responsible for handling incoming messages.
    // This listener plays a crucial role in receiving data from BLE devices and invoking message callbacks
    // in combination with the TransferProtocol to decode and process the incoming data.
    private val messageReceiveListener: MessageReceiveListener by lazy {
        object : MessageReceiveListener {
            override fun onMessageReceive(
                msg: ByteArray,
                deviceAddress: String,
                serviceUuid: String,
                characteristicUuid: String
            ) {
                // The key must match, character for character, the one built in addMsgCallback and
                // removeMsgCallback. The service and characteristic parts come from
                // UUID.toString() in onCharacteristicChanged, which is lowercase, so a callback
                // registered with an uppercase UUID string is never found. A message with no
                // registered callback is dropped.
                msgCallbackMap["$deviceAddress-$serviceUuid-$characteristicUuid"]?.invoke(msg)
            }
        }
    }

    // A HashMap to store message callbacks for different BLE devices, associated with their device address,
    // service UUID, and characteristic UUID.
    private val msgCallbackMap: HashMap<String, (msg: ByteArray) -> Unit> = HashMap()

    // GattClientCallback instances associated with specific device addresses.
    // This map is used to store GattClientCallback instances for each connected device, allowing the client
    // to handle Bluetooth GATT (Generic Attribute Profile) events and interactions.
    private val gattClientCallbackMap = hashMapOf<String, GattClientCallback>()

    // The next GATT write to start for each device address, run when the current write completes.
    private val pendingWriteMap = ConcurrentHashMap<String, () -> Unit>()

    /**
     * Stop the BleClient from operating.
     * Stops the scanning, disconnects all GATT instances, and cleans up collections and listeners.
     * It should be called to properly halt the BleClient's activities.
     */
    fun stopClient() {
        // Scanning is stopped first, so no new scan results arrive while connections are being
        // torn down.
        stopScanning() // Stop the ongoing BLE scanning process.

        // Disconnect all ongoing GATT connections.
        gattMap.forEach {
            // Disconnect from the specific device.
            it.value.disconnect()

            // Refresh the device's cache using the refreshDeviceCache method.
            refreshDeviceCache(it.value)

            // Close the GATT connection.
            it.value.close()
        }

        // Clear collections and reset listeners.
        gattMap.clear() // Clear the map of GATT instances.
        // The callback objects are discarded along with the handles. A later connectToDevice
        // creates fresh ones.
        gattClientCallbackMap.clear() // Clear the map of GATT client callbacks.
        msgCallbackMap.clear() // Clear the map of message callbacks.
        // The listeners can only be set in Builder.build(), so after this the client reports no
        // events. A new client has to be built to receive them again.
        connectionCallback = null // Reset the ConnectionCallback listener.
        onServiceDiscoveredCallback = null // Reset the onServiceDiscoveredCallback listener.
        onMtuChange = null // Reset the onMtuChange listener.
    }

    /**
     * Refreshes the cached Bluetooth device information for the given [gatt] object.
     *
     * This method is synchronized to ensure that only one thread can execute it at a time,
     * preventing potential race conditions when multiple threads may attempt to refresh the device
     * cache simultaneously.
     *
     * @param gatt The [BluetoothGatt] object representing the Bluetooth connection to the remote device.
     */
    @Synchronized
    private fun refreshDeviceCache(gatt: BluetoothGatt) {
        // refresh is not part of the public BluetoothGatt API and is reached by reflection. Any
        // failure, such as the method being absent or the call being rejected, is logged and
        // swallowed, so disconnect and close still go ahead.
        try {
            // Try to invoke the 'refresh' method using reflection.
            val isSuccess =
                BluetoothGatt::class.java.getMethod("refresh").invoke(gatt) as Boolean

            // Log the success status of the 'refresh' operation.
            Log.d(TAG, "refreshDeviceCache, is success:  $isSuccess")
        } catch (e: Exception) {
            // Handle any exceptions that occur during the 'refresh' operation.
            Log.e(TAG, "exception occur while refreshing device: " + e.message)
            // The stack trace is printed as well as logged, and the exception does not propagate
            // to the caller.
            e.printStackTrace()
        }
    }

    /**
     * Attempts to connect to a BLE device.
     *
     * @param context The application context.
     * @param device The BLE device to connect to.
     * @param transportType Preferred transport for GATT connections to remote dual-mode devices. This can be
     * either [BluetoothDevice.TRANSPORT_AUTO] or
     * [BluetoothDevice.TRANSPORT_BREDR].
     */
    fun connectToDevice(
        context: Context,
        device: BluetoothDevice,
        transportType: Int = BluetoothDevice.TRANSPORT_AUTO
    ) {
        // The map is keyed by address, so the device is looked up again through the adapter, and
        // everything after this uses its address string.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Get the BluetoothDevice corresponding to the provided BLE device
        val bluetoothDevice =
            bluetoothManager.adapter.getRemoteDevice(device.address)

        // Notify the connection callback that a connection attempt is in progress
        connectionCallback?.onConnecting(device.address)
        // onConnecting has already fired, so a disabled adapter produces onConnecting followed by
        // a failed onConnectionChange with status 0.
        if (!BtSettingHelper.isBluetoothEnable(context)) {
            // Handle the case where Bluetooth is not enabled
            connectionCallback?.onConnectionChange(
                device.address,
                connected = false,
                isSuccess = false,
                status = 0
            )
            Log.w(TAG, "Bluetooth is not enabled")

            return
        }

        // A stored handle is reused only while the manager reports it as connected. Otherwise the
        // code falls through, and the new connectGatt handle replaces this map entry after the
        // old handle is closed.
        gattMap[bluetoothDevice.address]?.let {
            val state = bluetoothManager.getConnectionState(
                it.device,
                BluetoothGatt.GATT
            )

            if (state == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Reusing existing GATT connection for ${device.address}")

                // Notify the connection callback of a successful connection to an existing GATT
                connectionCallback?.onConnectionChange(
                    bluetoothDevice.address,
                    connected = true,
                    isSuccess = true,
                    status = BluetoothProfile.STATE_CONNECTED
                )

                return
            } else {
                Log.d(
                    TAG,
                    "Reusing existing GATT connection for ${device.address} $state"
                )
            }
        }

        // Connect to the BLE device
        val bluetoothGattCallback = gattClientCallbackMap.getOrElse(device.address) {
            // One callback object is kept per address and reused across reconnects. It is removed
            // only by disconnectDevice or stopClient.
            GattClientCallback()
        }.also { gattClientCallbackMap[device.address] = it }

        // autoConnect is false, so this is a direct connection attempt. The handle is stored right
        // away, before any connection callback arrives. Calls made in the meantime find a handle
        // that is not yet connected.
        device.connectGatt(context, false, bluetoothGattCallback, transportType).also { it ->
            gattMap[device.address]?.close()
            gattMap[device.address] = it
        }
    }

    /**
     * Attempts to connect to a Bluetooth device with the given [deviceAddress].
     * If Bluetooth is enabled, it initiates the connection process; otherwise the connection
     * callback is notified of the failure.
     *
     * @param context The application context.
     * @param deviceAddress The Bluetooth device address to connect to.
     * @param transportType Preferred transport for GATT connections to remote dual-mode devices. This can be
     * either [BluetoothDevice.TRANSPORT_AUTO] or
     * [BluetoothDevice.TRANSPORT_BREDR].
     */
    fun connectToDevice(
        context: Context,
        deviceAddress: String,
        transportType: Int = BluetoothDevice.TRANSPORT_AUTO
    ) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Get the BluetoothDevice corresponding to the provided BLE device
        val bluetoothDevice = bluetoothManager.adapter.getRemoteDevice(deviceAddress)

        // Notify the connection callback that a connection attempt is in progress
        connectionCallback?.onConnecting(bluetoothDevice.address)
        if (!BtSettingHelper.isBluetoothEnable(context)) {
            // Handle the case where Bluetooth is not enabled
            connectionCallback?.onConnectionChange(
                deviceAddress,
                connected = false,
                isSuccess = false,
                status = 0
            )
            Log.w(TAG, "Bluetooth is not enabled")

            return
        }

        gattMap[bluetoothDevice.address]?.let {
            val state = bluetoothManager.getConnectionState(
                it.device,
                BluetoothGatt.GATT
            )

            if (state == BluetoothGatt.STATE_CONNECTED) {
                Log.d(TAG, "Reusing existing GATT connection for $deviceAddress")

                // Notify the connection callback of a successful connection to an existing GATT
                connectionCallback?.onConnectionChange(
                    bluetoothDevice.address,
                    connected = true,
                    isSuccess = true,
                    status = BluetoothProfile.STATE_CONNECTED
                )

                return
            } else {
                Log.d(TAG, "Reusing existing GATT connection for $deviceAddress $state")
            }
        }

        // Connect to the BLE device
        val bluetoothGattCallback = gattClientCallbackMap.getOrElse(deviceAddress) {
            GattClientCallback()
        }.also { gattClientCallbackMap[deviceAddress] = it }

        bluetoothDevice.connectGatt(context, false, bluetoothGattCallback, transportType).also { it ->
            gattMap[bluetoothDevice.address]?.close()
            gattMap[bluetoothDevice.address] = it
        }
    }

    /**
     * Disconnects a Bluetooth device.
     *
     * @param device The BluetoothDevice to disconnect.
     */
    fun disconnectDevice(device: BluetoothDevice) {
        gattMap[device.address]?.let { gattInstance ->
            // Disconnect from the specified Bluetooth device.
            gattInstance.disconnect()
            Log.d(TAG, "disconnectDevice: ${device.address}")
        }
        val disconnectingGatt = gattMap[device.address]
        val callerHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

        // Launch a coroutine to handle the disconnection process in the background.
        CoroutineScope(Dispatchers.IO).launch {
            // Delay for a short time to allow the disconnection process to complete.
            delay(500)
            // The handle taken before the delay is the one closed. A connectToDevice call in the
            // meantime may have stored a new handle, which is left open. The map entries are
            // removed on the calling thread, and only while they still belong to this handle.
            disconnectingGatt?.let { gattInstance ->
                refreshDeviceCache(gattInstance)
                // close() releases the client. The callback object gets no further events for this
                // handle afterwards.
                gattInstance.close()
            }
            callerHandler.post {
                if (gattMap[device.address] === disconnectingGatt) {
                    gattMap.remove(device.address)
                    gattClientCallbackMap.remove(device.address)
                }
            }
        }
    }

    /**
     * Disconnects a Bluetooth device by device address.
     *
     * @param deviceAddress The Bluetooth device address to disconnect.
     */
    fun disconnectDevice(deviceAddress: String) {
        gattMap[deviceAddress]?.let { gattInstance ->
            // Disconnect from the specified Bluetooth device.
            gattInstance.disconnect()
            Log.d(TAG, "disconnectDevice: $deviceAddress")

            // Unsubscribe from notifications for all characteristics of the connected device.
            gattInstance.services.forEach { service ->
                service?.characteristics?.forEach { characteristic ->
                    gattInstance.setCharacteristicNotification(characteristic, false)
                }
            }
        }
        val disconnectingGatt = gattMap[deviceAddress]
        val callerHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

        // Launch a coroutine to handle the disconnection process in the background.
        CoroutineScope(Dispatchers.IO).launch {
            // Delay for a short time to allow the disconnection process to complete.
            delay(500)
            // Refresh comes before close because refresh needs the handle to still be open.
            disconnectingGatt?.let { gattInstance ->
                // Refresh the cached Bluetooth device information.
                refreshDeviceCache(gattInstance)
                // Close the Bluetooth connection.
                gattInstance.close()
            }
            callerHandler.post {
                if (gattMap[deviceAddress] === disconnectingGatt) {
                    gattMap.remove(deviceAddress)
                    gattClientCallbackMap.remove(deviceAddress)
                }
            }
        }
    }

    /**
     * Sends a message to a connected Bluetooth device.
     *
     * @param message The message to send.
     * @param deviceAddress The Bluetooth device address to which the message should be sent.
     * @param serviceUuid The UUID of the service supporting the characteristic.
     * @param characteristicUuid The UUID of the characteristic to which the message should be sent.
     */
    fun sendMessage(
        message: String,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        // Find the connected Bluetooth device.
        gattMap[deviceAddress]?.let { gattInstance ->
            // Convert the message string to a byte array.
            message.toByteArray().let { byteArray ->
                // Get the Bluetooth GATT service.
                val gattService = gattInstance.getService(UUID.fromString(serviceUuid))
                // Find the writable characteristic by its UUID.
                val characteristic =
                    gattService?.getCharacteristic(UUID.fromString(characteristicUuid))
                Log.d(TAG, "sendMessage")
                // Write the data to the characteristic.
                writeCharacteristic(characteristic, gattInstance, byteArray)
            }
        }
    }

    /**
     * Sends a byte array message to a connected Bluetooth device.
     *
     * @param byteArray The byte array to send.
     * @param deviceAddress The Bluetooth device address to which the byte array should be sent.
     * @param serviceUuid The UUID of the service supporting the characteristic.
     * @param characteristicUuid The UUID of the characteristic to which the byte array should be sent.
     * @param writeCallback An optional callback for write completion.
     */
    fun sendByteArray(
        byteArray: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String,
        writeCallback: ((writeResult: Int) -> Unit)? = null,
    ) {
        // Find the connected Bluetooth device.
        gattMap[deviceAddress]?.let { gattInstance ->
            Log.d(TAG, "sendByteArray")
            // Get the Bluetooth GATT service.
            val gattService = gattInstance.getService(UUID.fromString(serviceUuid))
            // Find the writable characteristic by its UUID.
            val characteristic =
                gattService?.getCharacteristic(UUID.fromString(characteristicUuid))
            // Write the data to the characteristic.
            writeCharacteristic(characteristic, gattInstance, byteArray, writeCallback)
        }
    }

    /**
     * Discovers Bluetooth GATT services for a connected device.
     *
     * @param deviceAddress The Bluetooth device address for which to discover services.
     */
    fun discoverServices(deviceAddress: String) {
        // The result arrives later in onServicesDiscovered. A failed discovery produces no
        // callback there.
        gattMap[deviceAddress]?.discoverServices()
    }

    /**
     * Requests a change in the Maximum Transmission Unit (MTU) size for a connected Bluetooth device.
     *
     * @param deviceAddress The Bluetooth device address for which to request the MTU change.
     * @param mtu The MTU size to negotiate with the remote device.
     */
    fun requestMtu(deviceAddress: String, mtu: Int) {
        // The negotiated value arrives in onMtuChanged and may be smaller than the value
        // requested. Failures are not reported.
        gattMap[deviceAddress]?.requestMtu(mtu)
    }

    /**
     * Enables notifications for a writable Bluetooth GATT characteristic.
     *
     * @param deviceAddress The Bluetooth device address for which to enable notifications.
     * @param serviceUuid The UUID of the service supporting the writable characteristic.
     * @param characteristicUuid The UUID of the writable characteristic.
     */
    fun enableNotifyCharacteristic(
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        // Find the connected Bluetooth device.
        gattMap[deviceAddress]?.let { gattInstance ->
            val gattService = gattInstance.getService(UUID.fromString(serviceUuid))
            val characteristic =
                gattService?.getCharacteristic(UUID.fromString(characteristicUuid))
            // Only local delivery is enabled here. No descriptor is written, unlike in
            // addMsgCallback.
            gattInstance.setCharacteristicNotification(characteristic, true)
            Log.d(TAG, "notifyCharacteristic")
        }
    }

    /**
     * Writes data to a Bluetooth GATT characteristic.
     *
     * @param characteristic The Bluetooth GATT characteristic to write to.
     * @param gatt The Bluetooth GATT instance associated with the characteristic.
     * @param byteArray The data to write to the characteristic.
     * @param writeCallback An optional callback for write completion.
     */
    private fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic?,
        gatt: BluetoothGatt,
        byteArray: ByteArray,
        writeCallback: ((writeResult: Int) -> Unit)? = null
    ) {
        characteristic?.let {
            // Write-without-response is preferred whenever the characteristic allows it. For
            // example, properties 0x0C (WRITE 0x08 plus WRITE_NO_RESPONSE 0x04) give
            // WRITE_TYPE_NO_RESPONSE, while 0x08 alone gives WRITE_TYPE_DEFAULT.
            val writeType = if (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
            // Notification is enabled locally before every write, so sending on a characteristic
            // also subscribes to its changes on this side. No descriptor is written here.
            gatt.setCharacteristicNotification(it, true)
            // With no protocol set, nothing is written and no callback fires. packageData may
            // split one message into several chunks. Each chunk is written after the previous
            // write has completed and reports its own result, so writeCallback runs once per
            // chunk, not once per message.
            val chunks = protocol?.packageData(byteArray)?.iterator() ?: return@let
            writeInTurn(gatt.device.address, chunks) { dataArray ->
                val writeResult: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and above, writeCharacteristic returns a status code rather than a
                    // boolean, and the bytes are passed directly instead of being stored in the
                    // characteristic.
                    val result = gatt.writeCharacteristic(it, dataArray, writeType)
                    Log.d(
                        TAG,
                        "writeCharacteristic => success: $result, byteArray: ${Arrays.toString(dataArray)}"
                    )
                    result
                } else {
                    it.writeType = writeType
                    it.value = dataArray
                    // The boolean result is mapped to 0 or -1, so callers see 0 for success on
                    // both API paths, the same value as BluetoothStatusCodes.SUCCESS.
                    val result = if (gatt.writeCharacteristic(it)) {
                        BluetoothStatusCodes.SUCCESS
                    } else {
                        -1
                    }
                    Log.d(
                        TAG,
                        "writeCharacteristic => success: $result, byteArray: ${Arrays.toString(dataArray)}"
                    )
                    result
                }
                writeCallback?.invoke(writeResult)
                writeResult == BluetoothStatusCodes.SUCCESS
            }
        }
    }

    /**
     * Writes items to one device in turn: each write after the first starts from the write callback
     * of the one before. [write] answers whether its write started; one that did not moves straight
     * on to the next item.
     */
    private fun <T> writeInTurn(address: String, items: Iterator<T>, write: (T) -> Boolean) {
        fun writeNext() {
            while (items.hasNext()) {
                val item = items.next()
                // The next item is registered before this write starts, so the write callback
                // always finds it.
                if (items.hasNext()) {
                    pendingWriteMap[address] = ::writeNext
                } else {
                    pendingWriteMap.remove(address)
                }
                if (write(item)) return
            }
            pendingWriteMap.remove(address)
        }
        writeNext()
    }

    /**
     * Writes data to a Bluetooth GATT descriptor.
     *
     * @param bluetoothGatt The Bluetooth GATT instance associated with the descriptor.
     * @param descriptor The Bluetooth GATT descriptor to write to.
     * @param enable A boolean value indicating whether to enable or disable notifications.
     * @return An integer representing the write status.
     */
    private fun writeDescriptor(
        bluetoothGatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        enable: Boolean
    ): Int {

        // Determine the write status based on the Android version.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android Tiramisu (33) and above, use the new API to write the descriptor value directly.
            if (enable) {
                // On API 33 and above, the status code from the platform is returned unchanged.
                bluetoothGatt.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                )
            } else {
                bluetoothGatt.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                )
            }
        } else {
            // On older Android versions, use the deprecated method to write the descriptor value.
            descriptor.value = if (enable) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            }
            // Check if the write was successful.
            if (bluetoothGatt.writeDescriptor(descriptor)) {
                // The constant's value is 0, which matches what writeCharacteristic reports for
                // success on older versions.
                BluetoothStatusCodes.SUCCESS
            } else {
                -1
            }
        }

    }

    /**
     * Adds a notification callback for a writable Bluetooth GATT characteristic.
     *
     * This method allows you to subscribe to notifications from a remote Bluetooth device's writable characteristic.
     * When data is received from the specified characteristic, the provided callback function will be invoked with the received data.
     *
     * @param deviceAddress The Bluetooth device address to which the notifications are subscribed.
     * @param serviceUuid The UUID of the Bluetooth GATT service that contains the writable characteristic.
     * @param characteristicUuid The UUID of the writable characteristic for which notifications are enabled.
     * @param callback A callback function that will be called when data is received. It takes a ByteArray parameter, which represents the received data.
    */
    fun addMsgCallback(
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String,
        callback: (msg: ByteArray) -> Unit
    ) {
        // Notifications are enabled only once service discovery has finished and both the service
        // and the characteristic exist on the device. Otherwise only the callback is stored.
        gattMap[deviceAddress]?.let {
            val gattCharacteristic =
                it.getService(UUID.fromString(serviceUuid))
                    ?.getCharacteristic(UUID.fromString(characteristicUuid)) ?: return@let
            it.setCharacteristicNotification(gattCharacteristic, true)
            // The enable value is written to every descriptor of the characteristic, not only the
            // client configuration descriptor. A failed write moves on to the next descriptor.
            if (gattCharacteristic.descriptors.isNotEmpty()) {
                // Enable notifications on every descriptor of the characteristic, each write
                // starting after the previous one has completed.
                writeInTurn(it.device.address, gattCharacteristic.descriptors.filterNotNull().iterator()) { descriptor ->
                    writeDescriptor(it, descriptor, true) == BluetoothStatusCodes.SUCCESS
                }
            }
        }
        // The callback is stored even when the device has no handle, so it takes effect as soon as
        // matching notifications arrive later.
        msgCallbackMap["$deviceAddress-$serviceUuid-$characteristicUuid"] = callback
    }

    /**
     * Remove a notification callback for a writable Bluetooth GATT characteristic.
     *
     * This method allows you to unsubscribe from notifications for a remote Bluetooth device's writable characteristic.
     *
     * @param deviceAddress The Bluetooth device address from which notifications are unsubscribed.
     * @param serviceUuid The UUID of the Bluetooth GATT service that contains the writable characteristic.
     * @param characteristicUuid The UUID of the writable characteristic for which notifications are disabled.
    */
    fun removeMsgCallback(
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        gattMap[deviceAddress]?.let {
            val gattCharacteristic =
                it.getService(UUID.fromString(serviceUuid))
                    ?.getCharacteristic(UUID.fromString(characteristicUuid)) ?: return@let
            it.setCharacteristicNotification(gattCharacteristic, false)
        }
        // The callback is removed even when the device has no handle. The key has to be formed
        // exactly as it was when the callback was added.
        msgCallbackMap.remove("$deviceAddress-$serviceUuid-$characteristicUuid")
    }

    /**
     * Get a list of Bluetooth GATT services associated with the specified device address.
     *
     * @param deviceAddress The device address for which to fetch services.
     * @return A mutable list of Bluetooth GATT services.
     */
    fun getServiceList(deviceAddress: String): MutableList<BluetoothGattService> {
        // The list is empty both for an unknown address and before discovery has finished.
        return gattMap[deviceAddress]?.services ?: mutableListOf()
    }

    /**
     * Get a list of Bluetooth GATT characteristics associated with the specified
     * device address and service UUID.
     *
     * @param deviceAddress The device address on which to find the characteristics.
     * @param serviceUuid The service UUID to which the characteristics belong.
     * @return A mutable list of Bluetooth GATT characteristics.
     */
    fun getCharacteristicList(
        deviceAddress: String,
        serviceUuid: String
    ): MutableList<BluetoothGattCharacteristic> {
        // serviceUuid is compared with UUID.toString(), so it must be in that lowercase,
        // hyphenated form.
        return gattMap[deviceAddress]?.services?.firstOrNull {
            it.uuid.toString() == serviceUuid
        }
            ?.characteristics ?: mutableListOf()
    }

    /**
     * Start scanning for Bluetooth Low Energy (BLE) devices.
     *
     * @param context The application context.
     * @param configuration The scan configuration, including filters, settings, and callback.
     */
    fun startScan(
        context: Context,
        configuration: ScanConfiguration? = scanConfiguration
    ) {
        // adapter is null on devices that have no Bluetooth.
        val bluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            // A non-null scanner is used as the "scanning" flag. stopScanning clears it.
            if (scanner == null) {
                scanner = bluetoothAdapter.bluetoothLeScanner
                configuration?.let {
                    Log.d(TAG, "Start Scanning")
                    // The configuration used here may be the one passed in, which need not be the
                    // one stored from the builder. It is kept so that stopScanning stops this scan.
                    activeScanConfiguration = it
                    scanner?.startScan(it.filters, it.scanSettings, it.callback)
                } ?: kotlin.run { Log.d(TAG, "Please set a scanConfiguration!") }
            } else {
                Log.d(TAG, "Already scanning")
            }
        } else {
            Log.w(TAG, "Bluetooth is not available or not enabled.")
        }
    }

    /**
     * Stop scanning
     */
    fun stopScanning() {
        // Stopping uses the callback of the configuration the scan was started with. The scanner
        // is cleared even when no scan was started.
        scanner?.let { scan ->
            activeScanConfiguration?.let { config ->
                Log.d(TAG, "stopScanning")
                scan.stopScan(config.callback)
            }
            activeScanConfiguration = null
            // Clearing the scanner lets the next startScan fetch a fresh scanner and start
            // again.
            scanner = null
        }
    }

    /**
     * Builder class for creating instances of [BleClient].
     */
    class Builder {
        /**
         * Every setting is optional. A client built without a transfer protocol connects and scans
         * but never writes any data.
         */
        private var transferProtocol: TransferProtocol? = null
        private var scanConfiguration: ScanConfiguration? = null
        private var onConnectionCallback: ConnectionCallback? = null
        private var onServiceDiscoveredCallback: ((deviceAddress: String, list: MutableList<BluetoothGattService>) -> Unit)? =
            null
        private var onMtuChange: ((deviceAddress: String, mtu: Int) -> Unit)? = null

        /**
         * Sets the [TransferProtocol] used for decoding.
         *
         * @param protocol The [TransferProtocol] instance to be used for decoding data.
         * @return The current [Builder] instance; for method chaining.
         */
        fun setTransferProtocol(protocol: TransferProtocol) = apply {
            this.transferProtocol = protocol
        }

        /**
         * Sets the [ScanConfiguration] used for BLE scanning.
         *
         * @param configuration The [ScanConfiguration] instance to be used for BLE scanning.
         * @return The current [Builder] instance, for convenient chaining.
         */
        fun setScanConfiguration(configuration: ScanConfiguration) = apply {
            this.scanConfiguration = configuration
        }

        /**
         * Sets the [ConnectionCallback] used for tracking the BLE client's connection status.
         *
         * @param callback The [ConnectionCallback] implementation to be used.
         * @return The current [Builder] instance, for convenient chaining.
         */
        fun setOnConnectionCallback(callback: ConnectionCallback) = apply {
            this.onConnectionCallback = callback
        }

        /**
         * Sets the [onServiceDiscoveredCallback] used for tracking the BLE client's discovered services.
         *
         * @param callback The [onServiceDiscoveredCallback] implementation to be used.
         *
         * @return The current [Builder] instance, for convenient chaining.
         */
        fun setOnServiceDiscoveredCallback(callback: (deviceAddress: String, list: MutableList<BluetoothGattService>) -> Unit) =
            apply {
                this.onServiceDiscoveredCallback = callback
            }

        /**
         * Sets the [onMtuChange] used for tracking the BLE client's MTU changed.
         *
         * @param callback The [onMtuChange] implementation to be used.
         *
         * @return The current [Builder] instance, for convenient chaining.
         */
        fun setOnMtuChange(callback: (deviceAddress: String, mtu: Int) -> Unit) =
            apply {
                this.onMtuChange = callback
            }

        /**
         * Builds a [BleClient] instance with the configured settings.
         *
         * @return A [BleClient] instance.
         */
        fun build(): BleClient {
            val bleClient = BleClient()
            // The protocol is bound to this client's listener here, which also initializes the
            // lazy listener. A protocol shared between clients delivers only to whichever client
            // was built last.
            bleClient.protocol = transferProtocol?.apply {
                // Set the result listener for decoding.
                setResultListener(bleClient.messageReceiveListener)
            }
            bleClient.connectionCallback = onConnectionCallback
            bleClient.onServiceDiscoveredCallback = onServiceDiscoveredCallback
            bleClient.onMtuChange = onMtuChange
            bleClient.scanConfiguration = scanConfiguration
            return bleClient
        }
    }

    /**
     * BluetoothGattCallback class for handling callbacks from the Bluetooth GATT client.
     */
    private inner class GattClientCallback : BluetoothGattCallback() {
        /**
         * This fires for both connects and disconnects, including disconnects started by
         * disconnectDevice. gattMap is not changed here, so cleanup is left to disconnectDevice
         * and stopClient.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            // When a connection drops unexpectedly, status is usually not GATT_SUCCESS, which is
            // why it is logged together with newState.
            Log.i("onConnectionStateChange", "status: $status, newState: $newState")

            // Check if the connection attempt was successful
            val isSuccess = status == BluetoothGatt.GATT_SUCCESS
            // Check if the new connection state is "connected"
            val isConnected = newState == BluetoothProfile.STATE_CONNECTED
            Log.d(TAG, "onConnectionStateChange: Client $gatt  success: $isSuccess connected: $isConnected")
            if (!isConnected) pendingWriteMap.remove(gatt.device.address)
            // Notify the connection callback of the connection status change
            connectionCallback?.onConnectionChange(gatt.device.address, isSuccess, isConnected, newState)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            pendingWriteMap.remove(gatt.device.address)?.invoke()
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            pendingWriteMap.remove(gatt.device.address)?.invoke()
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            // Only successful MTU changes reach the listener. On failure it stays silent, so
            // callers should not wait on it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onMtuChanged: $mtu")
                onMtuChange?.invoke(gatt.device.address, mtu)
            }
        }

        override fun onServicesDiscovered(discoveredGatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(discoveredGatt, status)

            // Failed discovery is not forwarded. services is the list held by the handle, so
            // getServiceList later returns the same contents.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered: Have gatt $discoveredGatt")
                discoveredGatt.services.forEach {
                    Log.d(TAG, "onServicesDiscovered: ${it?.uuid}")
                }
                onServiceDiscoveredCallback?.invoke(discoveredGatt.device.address, discoveredGatt.services)
            }
        }

        /**
         * The value is read from the characteristic when the callback fires. Each notification is
         * handed to the protocol, which may need several notifications before it produces a
         * message.
         */
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)

            // Check if both BluetoothGatt and BluetoothGattCharacteristic are not null
            if (gatt != null && characteristic != null) {
                // Log the received bytes
                Log.d(TAG, "onCharacteristicChanged: ${Arrays.toString(characteristic.value)}")

                // Call the protocol's decodeResult method to process the message
                protocol?.decodeResult(
                    characteristic.value,
                    gatt.device.address,
                    characteristic.service.uuid.toString(),
                    characteristic.uuid.toString()
                )
            }
        }
    }

    companion object {
        // TAG is a constant for use in Log statements to identify the source of logs.
        private const val TAG = "BleClient"
    }
}
