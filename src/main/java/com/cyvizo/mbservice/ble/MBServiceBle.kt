/*
 * Exposes Bluetooth LE client and server operations as named methods of a request-dispatching
 * service. process reads request.header.method and routes it to one private handler. That handler
 * pulls its arguments out of request.params, calls the lazily built BleClient or BleServer, and
 * answers through the Response callback. Most handlers answer once before returning;
 * connectToDevice, disconnectDevice and startAdvertising answer later from a connection or
 * advertise callback, and registered message callbacks push events through delegate.send with no
 * request attached. Shared state is the scan result list, the per-device connection callbacks and
 * the current advertise callback. init registers a Bluetooth state receiver that dispose
 * unregisters, so dispose belongs after init.
 */
package com.cyvizo.mbservice.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.ScanResult
import android.content.IntentFilter
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xble.client.BleClient
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.impl.PlainTextProtocol
import com.cyvizo.xble.server.BleServer
import com.cyvizo.xble.server.Characteristic

/**
 * delegate carries unsolicited events, namely messages received after registerMsgCallback or
 * registerMsgCallbackInServer, while the callback passed to process carries the answer to a single
 * request.
 */
class MBServiceBle(override val delegate: MBResponseDelegate) : MBService {

    /**
     * Each helper gets this instance and is created on first access. Because lazy yields one
     * instance, the connectionCallback whose callbacks map connectToDevice and disconnectDevice
     * fill is the same object handed to bleClient below.
     */
    private val scanCallback by lazy { MBServiceBleScanCallback(this) }
    private val connectionCallback by lazy { MBServiceBleConnectionCallback(this) }
    /**
     * Registered for Bluetooth adapter state changes by init and unregistered by dispose; both
     * calls must see this same instance.
     */
    private val receiver by lazy { MBServiceBleReceiver(this) }

    /**
     * Built on first use, which pulls in scanCallback and connectionCallback. Client scans and
     * connections report through those two objects. It is internal, so code outside this class but
     * in the module can reach the same client.
     */
    internal val bleClient by lazy {
        BleClient.Builder()
            .setTransferProtocol(PlainTextProtocol())
            .setScanConfiguration(ScanConfiguration(scanCallback))
            .setOnConnectionCallback(connectionCallback)
            .build()
    }

    /**
     * A separate server built on first use with its own PlainTextProtocol instance; dispose does
     * not touch it, only stopServer does.
     */
    private val bleServer by lazy {
        BleServer.Builder()
            .setTransferProtocol(PlainTextProtocol())
            .build()
    }

    /**
     * Non-null only from startAdvertise until stopAdvertising. The same object must be passed to
     * stopAdvertising, and its null check decides whether a stop request succeeds or answers with
     * an error.
     */
    private var advertiseCallback: AdvertiseCallback? = null

    /**
     * Read by getDeviceList and connectToDevice and emptied by startScan and dispose; nothing in
     * this class adds entries, so the list fills through code that holds this instance.
     */
    internal val deviceList = ArrayList<ScanResult>()

    /**
     * InterruptedException can come from the polling handlers, which sleep on the calling thread.
     * ParamsException covers missing or empty params, and NoMatchMethodException covers unknown
     * method names.
     */
    @Throws(NoMatchMethodException::class, ParamsException::class, InterruptedException::class)
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // The strings here are the names callers must send; a few differ from the handler names,
        // for example "isBluetoothEnable" runs isBtEnable and "startAdvertising" runs
        // startAdvertise.
        when (request.header.method) {
            "init" -> init(activity, request, callback)
            "isBluetoothEnable" -> isBtEnable(activity, request, callback)
            "openSettings" -> openSettings(activity, request, callback)
            "requestOpenBluetooth" -> requestOpenBluetooth(activity, request, callback)
            "requestCloseBluetooth" -> requestCloseBluetooth(activity, request, callback)
            "startScan" -> startScan(activity, request, callback)
            "stopScanning" -> stopScanning(request, callback)
            "getDeviceList" -> getDeviceList(request, callback)
            "disconnectDevice" -> disconnectDevice(request, callback)
            "connectToDevice" -> connectToDevice(activity, request, callback)
            "getServiceList" -> getServiceList(request, callback)
            "getCharacteristicList" -> getCharacteristicList(request, callback)
            "sendMessage" -> sendMessage(request, callback)
            "registerMsgCallback" -> registerMsgCallback(request, callback)
            "unregisterMsgCallback" -> unregisterMsgCallback(request, callback)
            "dispose" -> dispose(activity, request, callback)
            "initServer" -> initServer(activity, request, callback)
            "startAdvertising" -> startAdvertise(request, callback)
            "stopAdvertising" -> stopAdvertising(request, callback)
            "addService" -> addService(request, callback)
            "removeService" -> removeService(request, callback)
            "getServiceListInServer" -> getServiceListInServer(request, callback)
            "getCharacteristicListInServer" -> getCharacteristicListInServer(request, callback)
            "registerMsgCallbackInServer" -> registerMsgCallbackInServer(request, callback)
            "unregisterMsgCallbackInServer" -> unregisterMsgCallbackInServer(request, callback)
            "sendMessageToClient" -> sendMessageToClient(request, callback)
            "getConnectedDevices" -> getConnectedDevices(request, callback)
            "stopServer" -> stopServer(request, callback)
            // Accepted but not handled; no response is sent.
            "sendFile" -> {}
            else -> {
                // Unknown names throw instead of answering, so the callback is never invoked for
                // them.
                throw NoMatchMethodException(request.header.service, request.header.method)
            }
        }
    }

    /**
     * Listens for BluetoothAdapter.ACTION_STATE_CHANGED through receiver and answers with an empty
     * success response right away.
     */
    private fun init(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // The filter holds this single action, so receiver gets no other broadcasts through this
        // registration.
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered on the given activity; dispose must later unregister on the same activity, or
        // Android throws IllegalArgumentException.
        activity.registerReceiver(receiver, intentFilter)
        callback.invoke(Response(request.header))
    }

    /**
     * Answers with whatever BtSettingHelper reports for the adapter as the response data.
     */
    private fun isBtEnable(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val result = BtSettingHelper.isBluetoothEnable(activity)
        callback.invoke(Response(request.header, result))
    }

    /**
     * The response only means the request was issued; it does not wait for the adapter to change
     * state, which receiver observes instead.
     */
    private fun requestOpenBluetooth(activity: Activity, request: Request, callback: (Response) -> Unit) {
        BtSettingHelper.enableBlueTooth(activity)
        callback.invoke(Response(request.header))
    }

    /**
     * Like requestOpenBluetooth, this answers at once without waiting for the adapter to turn off.
     */
    private fun requestCloseBluetooth(activity: Activity, request: Request, callback: (Response) -> Unit) {
        BtSettingHelper.disableBluetooth(activity)
        callback.invoke(Response(request.header))
    }

    /**
     * Asks BtSettingHelper to open the system Bluetooth settings and answers at once.
     */
    private fun openSettings(activity: Activity, request: Request, callback: (Response) -> Unit) {
        BtSettingHelper.jumpBluetoothSetting(activity)
        callback.invoke(Response(request.header))
    }

    /**
     * The list is cleared before scanning so it only holds results of the new scan. Addresses
     * found earlier can no longer be connected through connectToDevice until they show up again.
     */
    private fun startScan(activity: Activity, request: Request, callback: (Response) -> Unit) {
        deviceList.clear()
        bleClient.startScan(activity)
        callback.invoke(Response(request.header))
    }

    /**
     * Stops the client scan; deviceList keeps what was found so far.
     */
    private fun stopScanning(request: Request, callback: (Response) -> Unit) {
        bleClient.stopScanning()
        callback.invoke(Response(request.header))
    }

    /**
     * Answers with one entry per scan result in list order.
     */
    private fun getDeviceList(request: Request, callback: (Response) -> Unit) {
        val header = request.header
        // Name, address and RSSI are copied from each ScanResult; Android may report a null name
        // for a device, which is passed through unchanged.
        val data = deviceList.map { BleDeviceResult(it.device.name, it.device.address, it.rssi) }
        callback.invoke(Response(header, data))
    }

    /**
     * Needs params to be a non-empty map holding deviceUuid, the device address to connect to.
     * Success or failure is sent later by the registered connection callback, not before this
     * method returns.
     */
    private fun connectToDevice(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val params = request.params
        // A null params fails with ParamsException, an empty map also does, and a non-map value
        // falls to the RuntimeException branch at the end.
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            // The same extraction pattern is used for every string parameter in this class. A
            // missing or null value makes the cast throw NullPointerException and becomes a
            // ParamsException. A value of another type goes through the Gson fallback.
            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                // The fallback round-trips the value through JSON, so an Int 42 becomes "42". An
                // object or list value makes Gson throw here, and that exception leaves the method
                // as is, because the last catch only covers the try body.
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                // Any other failure in the cast is rethrown as ParamsException carrying the
                // original message, or an empty message if there was none.
                throw ParamsException(e.message ?: "")
            }

            // The callback is registered before connecting so it is already in the map when the
            // connection reports back. It succeeds only when both ready and isBond are true, and
            // it removes itself after answering. A second request for the same address replaces
            // the first entry, and the first caller then gets no answer.
            connectionCallback.callbacks[deviceUuid] = { ready, isBond ->
                if (ready && isBond) {
                    callback.invoke(Response(request.header))
                } else {
                    callback.invoke(Response(request.header, null, ProcessException("Connect to device error!")))
                }
                connectionCallback.callbacks.remove(deviceUuid)
            }

            // Only devices in deviceList can be connected, and startScan clears that list. If the
            // address is not found, the registered callback is removed and an error response is
            // sent.
            val scanResult = deviceList.find { it.device.address == deviceUuid }
            // The device object comes from the stored ScanResult, which is why a prior scan must
            // have found this address.
            if (null != scanResult) {
                bleClient.connectToDevice(activity, scanResult.device)
            } else {
                // The entry is removed before answering so a later connection event for this
                // address cannot answer this request a second time.
                connectionCallback.callbacks.remove(deviceUuid)
                callback.invoke(Response(request.header, null, ProcessException("Device not found in scan list!")))
            }
        } else {
            // Non-map params throw a plain RuntimeException rather than ParamsException, here and
            // in every handler below.
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Same parameter rules as connectToDevice, but any address is accepted without checking
     * deviceList. The answer again comes later from the connection callback.
     */
    private fun disconnectDevice(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            // Here success means ready with isBond false, the reverse of the connect check. A
            // connect request still pending for the same address is replaced by this entry.
            connectionCallback.callbacks[deviceUuid] = { ready, isBond ->
                if (ready && !isBond) {
                    callback.invoke(Response(request.header))
                } else {
                    callback.invoke(Response(request.header, null, ProcessException("Disconnect to device error!")))
                }
                connectionCallback.callbacks.remove(deviceUuid)
            }

            // The disconnect result is expected to arrive through connectionCallback under the
            // same deviceUuid key.
            bleClient.disconnectDevice(deviceUuid)
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Answers with the service UUIDs of the given device. If none are known yet it keeps asking,
     * and it answers with an empty list when nothing shows up.
     */
    @Throws(ParamsException::class, InterruptedException::class)
    private fun getServiceList(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            // Services may not be discovered yet; poll up to 6 times, 500 ms apart.
            var serviceList = bleClient.getServiceList(deviceUuid)
            var wait = 0
            // Worst case is one call plus 6 retries with 500 ms sleeps, about 3000 ms of blocking
            // on the calling thread. If the third retry returns services, the loop stops there
            // after about 1500 ms.
            while (serviceList.isEmpty() && wait < 6) {
                wait++
                Thread.sleep(500)
                serviceList = bleClient.getServiceList(deviceUuid)
            }

            // Only the UUID string of each service is sent back.
            val data = serviceList.map { BleService(it.uuid.toString()) }
            callback.invoke(Response(request.header, data))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    @Throws(ParamsException::class, InterruptedException::class)
    private fun getCharacteristicList(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            // params2 is request.params read again, so these checks pass whenever the ones above
            // did; the key read from it is serviceUuid.
            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val serviceUuid = try {
                    params2["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["serviceUuid"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                // Characteristics may not be available yet; poll up to 6 times, 500 ms apart.
                var characteristicList = bleClient.getCharacteristicList(deviceUuid, serviceUuid)
                // Same polling as getServiceList: up to 6 retries, 500 ms apart, then an empty
                // list if still nothing.
                var wait = 0
                while (characteristicList.isEmpty() && wait < 6) {
                    wait++
                    Thread.sleep(500)
                    characteristicList = bleClient.getCharacteristicList(deviceUuid, serviceUuid)
                }

                // The infix and binds tighter than the comparison, so each test is (properties and
                // FLAG) != 0. For properties 0x0A, which is READ 0x02 plus WRITE 0x08, notifiable
                // is false and writeable is true. For 0x10 (NOTIFY) notifiable is true.
                val data = characteristicList.map { characteristic ->
                    val notifiable = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0 ||
                            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
                    // Either write mode counts, so a characteristic with only
                    // PROPERTY_WRITE_NO_RESPONSE (0x04) is still reported as writeable.
                    val writeable = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                    BleCharacteristic(characteristic.uuid.toString(), notifiable, writeable)
                }
                callback.invoke(Response(request.header, data))
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Needs msg as a list of numbers plus deviceUuid, serviceUuid and characteristicUuid, all read
     * from the same params map. It writes the bytes through bleClient and answers as soon as
     * sendByteArray returns.
     */
    private fun sendMessage(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            // The unchecked cast only checks that the value is an ArrayList, not its element
            // types; elements are treated as Number just below.
            val msgList = try {
                @Suppress("UNCHECKED_CAST")
                (params["msg"] as ArrayList<Byte>)
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named msg!")
            } catch (e: ClassCastException) {
                // A non-ArrayList value is rebuilt as an ArrayList through JSON, so any JSON array
                // of numbers still ends up as numbers here.
                val gson = Gson()
                @Suppress("UNCHECKED_CAST")
                (gson.fromJson(gson.toJson(params["msg"]), ArrayList::class.java) as ArrayList<Byte>)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            // Gson reads the JSON numbers of msg as Doubles; each becomes one byte.
            val msg: ByteArray = (msgList as List<Number>).map { it.toByte() }.toByteArray()

            // params2, params3 and params4 are the same request.params again; each nested block
            // only adds one more key.
            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val deviceUuid = try {
                    params2["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["deviceUuid"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                val params3 = request.params
                params3 ?: throw ParamsException("Params is null")
                if (params3 is Map<*, *>) {
                    if (params3.isEmpty()) throw ParamsException("Params is empty")

                    val serviceUuid = try {
                        params3["serviceUuid"] as String
                    } catch (e: NullPointerException) {
                        throw ParamsException("There is no param named serviceUuid!")
                    } catch (e: ClassCastException) {
                        val gson = Gson()
                        gson.fromJson(gson.toJson(params3["serviceUuid"]), String::class.java)
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    val params4 = request.params
                    params4 ?: throw ParamsException("Params is null")
                    if (params4 is Map<*, *>) {
                        if (params4.isEmpty()) throw ParamsException("Params is empty")

                        val characteristicUuid = try {
                            params4["characteristicUuid"] as String
                        } catch (e: NullPointerException) {
                            throw ParamsException("There is no param named characteristicUuid!")
                        } catch (e: ClassCastException) {
                            val gson = Gson()
                            gson.fromJson(gson.toJson(params4["characteristicUuid"]), String::class.java)
                        } catch (e: Exception) {
                            throw ParamsException(e.message ?: "")
                        }

                        // The four values go to the client in this order: payload, device,
                        // service, characteristic.
                        bleClient.sendByteArray(msg, deviceUuid, serviceUuid, characteristicUuid)
                        callback.invoke(Response(request.header))
                    } else {
                        throw RuntimeException("params is not a obj, can not use this function")
                    }
                } else {
                    throw RuntimeException("params is not a obj, can not use this function")
                }
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Gives one success answer now. After that, every message arriving for this device, service
     * and characteristic becomes an event pushed through delegate, until unregisterMsgCallback
     * removes it.
     */
    private fun registerMsgCallback(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val serviceUuid = try {
                    params2["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["serviceUuid"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                val params3 = request.params
                params3 ?: throw ParamsException("Params is null")
                if (params3 is Map<*, *>) {
                    if (params3.isEmpty()) throw ParamsException("Params is empty")

                    val characteristicUuid = try {
                        params3["characteristicUuid"] as String
                    } catch (e: NullPointerException) {
                        throw ParamsException("There is no param named characteristicUuid!")
                    } catch (e: ClassCastException) {
                        val gson = Gson()
                        gson.fromJson(gson.toJson(params3["characteristicUuid"]), String::class.java)
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    // it is the received message. deviceUuid, serviceUuid and characteristicUuid
                    // are captured so each event names its source.
                    bleClient.addMsgCallback(deviceUuid, serviceUuid, characteristicUuid) {
                        val event = BleReceiveMessage(deviceUuid, serviceUuid, characteristicUuid, it).toEvent()
                        Log.d("test===", "event: $event")
                        // Events go out through delegate rather than callback, since the request
                        // was already answered.
                        delegate.send(event)
                    }

                    callback.invoke(Response(request.header))
                } else {
                    throw RuntimeException("params is not a obj, can not use this function")
                }
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Takes the same three keys as registerMsgCallback and removes the callback registered under
     * them.
     */
    private fun unregisterMsgCallback(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val serviceUuid = try {
                    params2["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["serviceUuid"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                val params3 = request.params
                params3 ?: throw ParamsException("Params is null")
                if (params3 is Map<*, *>) {
                    if (params3.isEmpty()) throw ParamsException("Params is empty")

                    val characteristicUuid = try {
                        params3["characteristicUuid"] as String
                    } catch (e: NullPointerException) {
                        throw ParamsException("There is no param named characteristicUuid!")
                    } catch (e: ClassCastException) {
                        val gson = Gson()
                        gson.fromJson(gson.toJson(params3["characteristicUuid"]), String::class.java)
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    // Answers success right after removal; the answer does not depend on whether a
                    // callback was registered under these keys.
                    bleClient.removeMsgCallback(deviceUuid, serviceUuid, characteristicUuid)
                    callback.invoke(Response(request.header))
                } else {
                    throw RuntimeException("params is not a obj, can not use this function")
                }
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Order matters: the list is cleared and the client stopped before the receiver is
     * unregistered. If init never registered receiver on this activity, unregisterReceiver throws
     * and no answer is sent, though the first two steps have already run.
     */
    private fun dispose(activity: Activity, request: Request, callback: (Response) -> Unit) {
        deviceList.clear()
        // Only the client side is stopped; server state and advertiseCallback stay as they are.
        bleClient.stopClient()
        activity.unregisterReceiver(receiver)
        callback.invoke(Response(request.header))
    }

    /**
     * Starts the server side on the given activity and answers at once.
     */
    private fun initServer(activity: Activity, request: Request, callback: (Response) -> Unit) {
        bleServer.initServer(activity)
        callback.invoke(Response(request.header))
    }

    /**
     * Needs serviceUuids as a list of UUID strings. No answer is sent here: callback and request
     * go to MBServiceBleAdvertiseCallback, which is the path for the success or failure answer.
     */
    private fun startAdvertise(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val serviceUuids = try {
                @Suppress("UNCHECKED_CAST")
                (params["serviceUuids"] as ArrayList<String>)
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named serviceUuids!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                @Suppress("UNCHECKED_CAST")
                (gson.fromJson(gson.toJson(params["serviceUuids"]), ArrayList::class.java) as ArrayList<String>)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            // The list's toString text, such as [a, b], is parsed by Gson into an Array<String>
            // for startAdvertisement.
            val realServiceUuids = Gson().fromJson(serviceUuids.toString(), Array<String>::class.java)

            // A second start replaces the stored callback, so a later stopAdvertising only stops
            // the advertising started last.
            advertiseCallback = MBServiceBleAdvertiseCallback(callback, request)
            bleServer.startAdvertisement(realServiceUuids, advertiseCallback!!)
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Uses the stored advertiseCallback as the handle to stop with, then clears it. That way a
     * second stop, or a stop with no earlier start, gets the error answer below.
     */
    private fun stopAdvertising(request: Request, callback: (Response) -> Unit) {
        if (null != advertiseCallback) {
            bleServer.stopAdvertising(advertiseCallback!!)
            advertiseCallback = null
            callback.invoke(Response(request.header))
        } else {
            callback.invoke(Response(request.header, null, ProcessException("Never start advertise before!")))
        }
    }

    /**
     * Needs serviceUuid and characteristicInfoList. characteristicInfoList is a JSON text, not a
     * JSON array; an array value reaches the Gson fallback, which throws because it cannot turn an
     * array into a String.
     */
    private fun addService(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val serviceUuid = try {
                params["serviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named serviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["serviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val characteristicInfoListStr = try {
                    params2["characteristicInfoList"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named characteristicInfoList!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["characteristicInfoList"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                // The TypeToken keeps the generic element type that List<Pair<String,
                // Boolean>>::class would lose. Gson fills Pair through its fields, so an element
                // looks like {"first":"x","second":true} and becomes Pair("x", true).
                val type = object : TypeToken<List<Pair<String, Boolean>>>() {}.type
                val characteristicInfoList = Gson().fromJson<List<Pair<String, Boolean>>>(
                    characteristicInfoListStr, type
                )

                // Each pair's first and second go to Characteristic unchanged, with true always
                // passed as the third argument. The answer follows right after addService returns.
                bleServer.addService(serviceUuid, characteristicInfoList.map { Characteristic(it.first, it.second, true) })
                callback.invoke(Response(request.header))
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Removes the service with the given UUID from bleServer and answers success once
     * removeService returns.
     */
    private fun removeService(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val serviceUuid = try {
                params["serviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named serviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["serviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            bleServer.removeService(serviceUuid)
            callback.invoke(Response(request.header))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Needs no params. It answers with the server's service UUIDs, polling like the client version
     * and giving an empty list after about 3000 ms without any.
     */
    @Throws(InterruptedException::class)
    private fun getServiceListInServer(request: Request, callback: (Response) -> Unit) {
        // Poll up to 6 times, 500 ms apart, until the server reports services.
        var serviceList = bleServer.getServiceList()
        var wait = 0
        while (serviceList.isEmpty() && wait < 6) {
            wait++
            Thread.sleep(500)
            serviceList = bleServer.getServiceList()
        }

        val data = serviceList.map { BleService(it.uuid.toString()) }
        callback.invoke(Response(request.header, data))
    }

    /**
     * Needs only serviceUuid. Its answer has the same shape as getCharacteristicList, with the
     * same flag rules, but the data comes from bleServer.
     */
    @Throws(ParamsException::class, InterruptedException::class)
    private fun getCharacteristicListInServer(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val serviceUuid = try {
                params["serviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named serviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["serviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            // Poll up to 6 times, 500 ms apart, until the server reports characteristics.
            var characteristicList = bleServer.getCharacteristicList(serviceUuid)
            var wait = 0
            // Up to 6 retries, 500 ms apart, before answering with whatever list is current,
            // possibly empty.
            while (characteristicList.isEmpty() && wait < 6) {
                wait++
                Thread.sleep(500)
                characteristicList = bleServer.getCharacteristicList(serviceUuid)
            }

            // Same bit tests as the client version: (properties and FLAG) != 0 for each flag.
            val data = characteristicList.map { characteristic ->
                val notifiable = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0 ||
                        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
                val writeable = (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                BleCharacteristic(characteristic.uuid.toString(), notifiable, writeable)
            }
            callback.invoke(Response(request.header, data))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Server-side counterpart of registerMsgCallback. Messages the server gets from the given
     * device on the given service and characteristic become events sent through delegate, and the
     * request is answered right away.
     */
    private fun registerMsgCallbackInServer(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val serviceUuid = try {
                    params2["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["serviceUuid"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                val params3 = request.params
                params3 ?: throw ParamsException("Params is null")
                if (params3 is Map<*, *>) {
                    if (params3.isEmpty()) throw ParamsException("Params is empty")

                    val characteristicUuid = try {
                        params3["characteristicUuid"] as String
                    } catch (e: NullPointerException) {
                        throw ParamsException("There is no param named characteristicUuid!")
                    } catch (e: ClassCastException) {
                        val gson = Gson()
                        gson.fromJson(gson.toJson(params3["characteristicUuid"]), String::class.java)
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    // msg is the received payload, wrapped with the three captured UUIDs into an
                    // event.
                    bleServer.addMsgCallback(deviceUuid, serviceUuid, characteristicUuid) { msg ->
                        val event = BleReceiveMessage(deviceUuid, serviceUuid, characteristicUuid, msg).toEvent()
                        delegate.send(event)
                    }

                    callback.invoke(Response(request.header))
                } else {
                    throw RuntimeException("params is not a obj, can not use this function")
                }
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Takes the same three keys as registerMsgCallbackInServer and removes that server callback,
     * then answers success.
     */
    private fun unregisterMsgCallbackInServer(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val deviceUuid = try {
                params["deviceUuid"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named deviceUuid!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["deviceUuid"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val serviceUuid = try {
                    params2["serviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named serviceUuid!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["serviceUuid"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                val params3 = request.params
                params3 ?: throw ParamsException("Params is null")
                if (params3 is Map<*, *>) {
                    if (params3.isEmpty()) throw ParamsException("Params is empty")

                    val characteristicUuid = try {
                        params3["characteristicUuid"] as String
                    } catch (e: NullPointerException) {
                        throw ParamsException("There is no param named characteristicUuid!")
                    } catch (e: ClassCastException) {
                        val gson = Gson()
                        gson.fromJson(gson.toJson(params3["characteristicUuid"]), String::class.java)
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    bleServer.removeMsgCallback(deviceUuid, serviceUuid, characteristicUuid)
                    callback.invoke(Response(request.header))
                } else {
                    throw RuntimeException("params is not a obj, can not use this function")
                }
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Needs msg, deviceUuid, serviceUuid and characteristicUuid. Unlike sendMessage, msg stays a
     * String here, and a number is turned into its text by the Gson fallback, so 5 is sent as "5".
     */
    private fun sendMessageToClient(request: Request, callback: (Response) -> Unit) {
        val params = request.params
        params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) throw ParamsException("Params is empty")

            val msg = try {
                params["msg"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named msg!")
            } catch (e: ClassCastException) {
                val gson = Gson()
                gson.fromJson(gson.toJson(params["msg"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params
            params2 ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) throw ParamsException("Params is empty")

                val deviceUuid = try {
                    params2["deviceUuid"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named deviceUuid!")
                } catch (e: ClassCastException) {
                    val gson = Gson()
                    gson.fromJson(gson.toJson(params2["deviceUuid"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                val params3 = request.params
                params3 ?: throw ParamsException("Params is null")
                if (params3 is Map<*, *>) {
                    if (params3.isEmpty()) throw ParamsException("Params is empty")

                    val serviceUuid = try {
                        params3["serviceUuid"] as String
                    } catch (e: NullPointerException) {
                        throw ParamsException("There is no param named serviceUuid!")
                    } catch (e: ClassCastException) {
                        val gson = Gson()
                        gson.fromJson(gson.toJson(params3["serviceUuid"]), String::class.java)
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    val params4 = request.params
                    params4 ?: throw ParamsException("Params is null")
                    if (params4 is Map<*, *>) {
                        if (params4.isEmpty()) throw ParamsException("Params is empty")

                        val characteristicUuid = try {
                            params4["characteristicUuid"] as String
                        } catch (e: NullPointerException) {
                            throw ParamsException("There is no param named characteristicUuid!")
                        } catch (e: ClassCastException) {
                            val gson = Gson()
                            gson.fromJson(gson.toJson(params4["characteristicUuid"]), String::class.java)
                        } catch (e: Exception) {
                            throw ParamsException(e.message ?: "")
                        }

                        // The answer is sent once sendToClient returns, in the same argument order
                        // as sendByteArray: payload, device, service, characteristic.
                        bleServer.sendToClient(msg, deviceUuid, serviceUuid, characteristicUuid)
                        callback.invoke(Response(request.header))
                    } else {
                        throw RuntimeException("params is not a obj, can not use this function")
                    }
                } else {
                    throw RuntimeException("params is not a obj, can not use this function")
                }
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * If bleServer returns null the answer carries null data. A device with a null name or address
     * is reported with an empty string in its place.
     */
    private fun getConnectedDevices(request: Request, callback: (Response) -> Unit) {
        val header = request.header
        val data = bleServer.getConnectedDevices()?.map { BleConnectedDevice(it.name ?: "", it.address ?: "") }
        callback.invoke(Response(header, data))
    }

    /**
     * Stops the server and answers at once. advertiseCallback is left as is, so a later
     * stopAdvertising still takes its non-null branch.
     */
    private fun stopServer(request: Request, callback: (Response) -> Unit) {
        bleServer.stopServer()
        callback.invoke(Response(request.header))
    }
}
