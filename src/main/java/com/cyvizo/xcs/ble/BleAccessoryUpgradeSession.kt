/*
 * Runs a firmware upgrade of a BLE accessory. It scans for an advertiser whose scan record matches
 * the requested upgrade type, connects with retries, finds the transfer service, enables
 * notifications and requests an MTU. It then exchanges F0F7-framed commands: id query, optional
 * boot-loader entry, file header, 64-byte parts each acknowledged before the next, result query
 * and reboot. Every step runs as a message on one main-looper Handler, which stores the step in
 * commandAction. parseResponse uses commandAction to route notify replies back into the chain.
 * Target device, GATT references, part counters and the upgrading flag are fields shared by the
 * handler and the BLE callbacks, and initSession must run before scanning because APPLICATION is
 * read with !!.
 */
package com.cyvizo.xcs.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.cyvizo.xble.client.BleClient
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.impl.PlainTextProtocol
import com.cyvizo.xcs.ble.BleConnectStatus.CONNECTING
import com.cyvizo.xcs.ble.BleConnectStatus.CONNECT_FAIL
import com.cyvizo.xcs.ble.BleConnectStatus.CONNECT_SUCCESS
import com.cyvizo.xcs.ble.BleConnectStatus.DISCONNECTED
import com.cyvizo.xcs.ble.util.BleAccessorySessionCallback
import com.cyvizo.xcs.ble.util.InstructionUtil
import com.cyvizo.xcs.ble.util.f0f7.F0F7Instruction
import com.cyvizo.xcs.logging.XCSLog
import java.io.IOException
import java.util.zip.CRC32
import okhttp3.internal.toHexString

class BleAccessoryUpgradeSession {

    /**
     * Companion members are shared by every session instance, so the Application stored here is
     * shared as well.
     */
    companion object {
        /**
         * Set by initSession and read with !! in findDevice, stopScan and connectDevice, so those
         * calls throw until initSession has run.
         */
        private var APPLICATION: Application? = null
        internal const val TAG = "BleAccessoryUpgradeSession"

        //当前支持的升级机型
        const val TYPE_UNKNOWN = -1
        /**
         * The chosen type is compared with byte 11 of the advertisement, written as the device
         * byte of each frame, and turned into hex to build expected reply prefixes: 0x45 becomes
         * "45", so a header reply must read "456107".
         */
        const val TYPE_45 = 0x45
        const val TYPE_46 = 0x46

        /**
         * These are decimal values whose hex forms match the name suffixes (115 is 0x73, 99 is
         * 0x63, 96 is 0x60). They are written as raw bytes into the boot-loader entry frame.
         */
        const val MODEL_TYPE_73 = 115
        const val MODEL_SUB_TYPE_63 = 99
        const val MODEL_SUB_TYPE_60 = 96

        //连接超时时长
        const val CONNECT_TIME_OUT = 11500
        /**
         * Both limits are in milliseconds. deviceConnectedSuccess compares them with the time
         * since startConnect or reConnect, and picks this longer limit when reConnect is set.
         */
        const val RECONNECT_TIME_OUT = 14500

        //强连屏蔽信号强度
        const val RSSI_LEVEL = -95

        //设备匹配前缀蓝牙名
        const val MK_PREFIX = "MK"

        //最大连接重试次数
        const val MAX_RETRY_CONNECT_TIME = 5

        //文件传输服务Uuid
        private const val TARGET_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
        //文件传输数据发送Uuid
        private const val TARGET_WRITE_CHARACTERISTIC_UUID =
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
        //文件传输数据接收Uuid
        private const val TARGET_NOTIFY_CHARACTERISTIC_UUID =
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e"

        //蓝牙命令
        //文件头传输
        private const val FILE_HEADER_TRANSFER = 1
        //单个文件包传输
        private const val FILE_TRANSFER = 2
        //开启Notify监听
        private const val COMMAND_OPEN_NOTIFY = 6
        //查询蓝牙Id
        private const val COMMAND_QUERY_ID = 7
        //进入升级模式
        private const val COMMAND_ENTER_BOOT_LOADER = 9
        //查询文件传输结果
        private const val COMMAND_QUERY_FILE_TRANSFER_RESULT = 10
        //重启设备
        private const val COMMAND_REBOOT = 11
        //请求Mtu
        private const val COMMAND_REQUEST_MTU = 12
        //重连
        private const val COMMAND_RETRY_CONNECT = 13
        //开始连接
        private const val COMMAND_START_CONNECT = 4
        //服务发现
        private const val COMMAND_DISCOVER_SERVICE = 14

        /**
         * This value is never sent through the handler. executeCommand writes it into
         * commandAction directly, so parseResponse passes the following replies to
         * onExecuteCmdResult.
         */
        private const val COMMAND_EXECUTE_COMMAND = 15

        /**
         * Posted 8 s after scanning starts as a scan timeout. stopScan removes it, so an early
         * match cancels it.
         */
        private const val COMMAND_STOP_SCAN = 16
    }

    /**
     * Runs on the main thread, so steps never overlap. Each message's what is copied into
     * commandAction before dispatch, and parseResponse relies on that to tell which request a
     * notification answers.
     */
    val handler = Handler(Looper.getMainLooper()) {
        commandAction = it.what
        when (it.what) {
            COMMAND_START_CONNECT -> {
                connectDevice(targetDevice)
            }
            FILE_HEADER_TRANSFER -> {
                transferFileHeader()
            }
            FILE_TRANSFER -> {
                // With a 130-byte firmware, allPart is 3. Parts 0, 1 and 2 are sent, and when
                // curPart reaches 3 the chain moves on to the result query.
                if (curPart < allPart) {
                    XCSLog.i(TAG, "transfer file Part curPart=$curPart allPart=$allPart")
                    // Keeps the frame of the part currently in flight.
                    curBytes = genPartFileData(firmware, curPart)
                    transferFilePart(curBytes)
                } else {
                    XCSLog.w(TAG, "file transfer finish!curPart:$curPart  allPart:$allPart")
                    commandQueryFileTransferResult()
                }
            }
            COMMAND_OPEN_NOTIFY -> {
                openNotify()
            }
            COMMAND_QUERY_ID -> {
                queryId()
            }
            COMMAND_ENTER_BOOT_LOADER -> {
                enterBootLoader()
            }
            COMMAND_QUERY_FILE_TRANSFER_RESULT -> {
                queryFileTransferResult()
            }
            COMMAND_REBOOT -> {
                reboot()
            }
            COMMAND_REQUEST_MTU -> {
                requestMtu()
            }
            COMMAND_RETRY_CONNECT -> {
                // A retry during reconnection reuses the known device. A retry after a first
                // connect attempt starts a new scan instead.
                if (reConnect) {
                    connectDevice(targetDevice)
                } else {
                    findDevice()
                }
            }
            COMMAND_DISCOVER_SERVICE -> {
                discoverService()
            }
            COMMAND_STOP_SCAN -> {
                stopScan()
            }
        }
        // Returning true marks the message as handled.
        return@Handler true
    }
    /**
     * Stays null until initSession runs. Every use is a safe call, so events before that produce
     * no callbacks.
     */
    private var bleAccessorySessionCallback: BleAccessorySessionCallback? = null

    /**
     * Token attached to the postAtTime runnables in reConnect and connectDevice, so cancelScan can
     * remove exactly those with removeCallbacksAndMessages.
     */
    private val reconnectToken = Any()

    //连接重试次数
    private var retryConnectTime = 0
    /**
     * Wall-clock start of the current connect or reconnect, read by deviceConnectedSuccess for the
     * timeout check.
     */
    private var startConnectTime: Long = 0

    //目标设备
    internal var targetDevice: BluetoothDevice? = null
    /**
     * Assigned only in deviceFound. Every GATT call addresses the device by this string, not by
     * targetDevice.
     */
    private var targetDeviceMac: String = ""
    //升级类型
    private var upgradeType: Int = TYPE_45

    /**
     * Both model values are written only into the boot-loader entry frame.
     */
    private var upgradeModelType: Int = MODEL_TYPE_73
    private var upgradeSubModelType: Int = MODEL_SUB_TYPE_60

    // 目标Service
    private var targetService: BluetoothGattService? = null
    // 用于写入的特征值
    private var targetWriteCharacteristic: BluetoothGattCharacteristic? = null
    // 用于通知的特征值
    private var targetNotifyCharacteristic: BluetoothGattCharacteristic? = null

    //文件全部切分分包数
    private var allPart = 0
    //当前文件分包索引
    private var curPart = 0
    //当前文件分包数据
    private var curBytes: ByteArray = ByteArray(0)

    //升级文件数据
    var firmware: ByteArray = ByteArray(0)

    //当前操作
    private var commandAction = -1

    //是否是重连
    internal var reConnect = false

    //是否正在升级
    private var upgrading = false

    /**
     * Waits 500 ms after the scan stops before connecting.
     */
    internal fun commandStartConnect() {
        handler.sendEmptyMessageDelayed(COMMAND_START_CONNECT, 500)
    }

    /**
     * Tells what a non-connected state change means. Seen from CONNECTING it is a failed attempt
     * and triggers a retry. Seen from CONNECT_SUCCESS it is a disconnect. From CONNECT_FAIL or
     * DISCONNECTED it is ignored until onConnecting sets CONNECTING again. reConnect and
     * bluetoothIsOff also read it.
     */
    internal var lastState: BleConnectStatus = CONNECTING
    private val connectionCallback: ConnectionCallback by lazy {
        object : ConnectionCallback {
            override fun onConnecting(deviceAddress: String) {
                XCSLog.i(TAG, "onConnecting")
                lastState = CONNECTING
            }

            override fun onConnectionChange(
                deviceAddress: String,
                isSuccess: Boolean,
                isConnected: Boolean,
                state: Int
            ) {
                XCSLog.i(TAG, "onConnectionChangeSession: $isSuccess, $isConnected $state")
                // Any report of STATE_CONNECTED counts as success, whatever isSuccess says.
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    //连接成功
                    XCSLog.i(TAG, "连接成功！！")
                    lastState = CONNECT_SUCCESS
                    // Uses the device recorded by deviceFound, then starts service discovery.
                    deviceConnected(targetDevice!!)
                } else if (lastState === CONNECTING) {
                    //连接失败
                    lastState = CONNECT_FAIL
                    commandRetryConnect()
                } else if (lastState === CONNECT_SUCCESS) {
                    //断开连接
                    lastState = DISCONNECTED
                    deviceDisconnected()
                }
            }
        }
    }

    /**
     * On a match it records the device, stops the scan (which also cancels the 8 s timeout) and
     * schedules the connect. Results are ignored while reConnect is set, because connectDevice
     * then scans only briefly before connecting to the known address.
     */
    private val scanCallback: ScanCallback by lazy {
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                XCSLog.i(TAG, "onScanResult:" + result?.device?.address)
                super.onScanResult(callbackType, result)
                if (reConnect) {
                    XCSLog.w(TAG, "ReConnect Scan,ignore")
                    return
                }
                if (result != null) {
                    val type = filterScanResult(result)
                    if (type != TYPE_UNKNOWN) {
                        XCSLog.i(TAG, "find device: $result")
                        deviceFound(result.device, type)
                        stopScan()
                        commandStartConnect()
                    }
                }
            }
        }
    }

    /**
     * Built once, on first use. It links scan results to scanCallback, MTU changes to
     * requestMtuSuccess, discovered services to serviceDiscovered and link changes to
     * connectionCallback.
     */
    private val bleClient: BleClient by lazy {
        BleClient.Builder()
            .setTransferProtocol(PlainTextProtocol())
            .setScanConfiguration(
                ScanConfiguration(
                    scanCallback,
                    scanSettings = ScanSettings.Builder()
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                        .build()
                )
            )
            .setOnMtuChange { deviceAddress, mtu ->
                requestMtuSuccess(deviceAddress, mtu)
            }
            .setOnServiceDiscoveredCallback { _, services ->
                serviceDiscovered(services)
            }
            .setOnConnectionCallback(connectionCallback)
            .build()
    }

    /**
     * The check uses the count before it is incremented, so failures with counts 0 through 4 each
     * schedule a retry 2 s later, five retries in all. The sixth failure finds 5, resets the count
     * to 0 and stops without calling back.
     */
    internal fun commandRetryConnect() {
        val retryTime = retryConnectTime
        if (retryTime < MAX_RETRY_CONNECT_TIME) {
            XCSLog.i(TAG, "连接重试，次数：$retryTime")
            retryConnectTime++
            handler.sendEmptyMessageDelayed(COMMAND_RETRY_CONNECT, 2000L)
        } else {
            XCSLog.i(TAG, "连接重试，已达最大次数，不在重试！！")
            retryConnectTime = 0
        }
    }

    /**
     * Clears the GATT references, part counters and upgrading flag. It leaves targetDeviceMac,
     * lastState, reConnect and retryConnectTime as they are.
     */
    fun initSession(application: Application, bleAccessorySessionCallback: BleAccessorySessionCallback) {
        APPLICATION = application

        targetDevice = null
        targetService = null
        targetWriteCharacteristic = null
        targetNotifyCharacteristic = null
        allPart = 0
        curPart = 0
        curBytes = ByteArray(0)
        upgrading = false
        this.bleAccessorySessionCallback = bleAccessorySessionCallback
    }

    /**
     * Sets the upgrade type that filterScanResult matches against, clears the retry count and the
     * reconnect flag, then scans.
     */
    fun startConnect(type: Int, modelType: Int, modelSubType: Int) {
        XCSLog.i(TAG, "startConnect")
        startConnectTime = System.currentTimeMillis()

        upgradeType = type

        upgradeModelType = modelType
        upgradeSubModelType = modelSubType

        upgrading = false
        retryConnectTime = 0
        reConnect = false
        findDevice()
    }

    /**
     * The 300 ms delay also defers setting commandAction until the write goes out. Replies then
     * reach onExecuteCmdResult until one arrives whose type byte is not "15", which resets
     * commandAction. Any handler message processed meanwhile overwrites commandAction.
     */
    fun executeCommand(cmd: ByteArray) {
        XCSLog.i(TAG, "executeCommand:" + InstructionUtil.toHexString(cmd, " "))
        handler.postDelayed({
            commandAction = COMMAND_EXECUTE_COMMAND
            val uuid = targetService?.uuid.toString()
            bleClient.sendByteArray(cmd, targetDeviceMac, uuid, targetWriteCharacteristic?.uuid.toString())
        }, 300)
    }

    /**
     * The upgrading flag gates the header and part transfers. Replies reach parseResponse only
     * after deviceConnectedSuccess has registered the message callback.
     */
    fun startUpgrade(firmware: ByteArray) {
        upgrading = true
        this.firmware = firmware
        commandQueryId()
    }

    /**
     * Does nothing when no device has been recorded.
     */
    fun disconnect() {
        XCSLog.i(TAG, "disConnect device")
        targetDevice?.let { bleClient.disconnectDevice(it) }
    }

    /**
     * When a connection is under way, it also drops pending connect, retry and token-tagged
     * reconnect work before reporting onExitConnect.
     */
    fun cancelScan(isConnecting: Boolean) {
        XCSLog.i(TAG, "cancelScan")
        stopScan()
        if (isConnecting) {
            disconnect()
            handler.removeMessages(COMMAND_RETRY_CONNECT)
            handler.removeMessages(COMMAND_START_CONNECT)
            handler.removeCallbacksAndMessages(reconnectToken)
            bleAccessorySessionCallback?.onExitConnect()
        }
    }

    /**
     * If the link never left CONNECT_SUCCESS, success is reported at once. Otherwise connectDevice
     * runs after 1 s and, in reconnect mode, scans another 1.5 s first, so the connect request
     * goes out about 2.5 s later.
     */
    fun reConnect(type: Int, modelType: Int, modelSubType: Int) {
        XCSLog.i(TAG, "reConnect")
        startConnectTime = System.currentTimeMillis()

        upgradeType = type

        upgradeModelType = modelType
        upgradeSubModelType = modelSubType

        upgrading = false
        retryConnectTime = 0
        reConnect = true

        if (lastState == CONNECT_SUCCESS) {
            XCSLog.i(TAG, "已经连接成功，没有断开连接，不需要重连")
            bleAccessorySessionCallback?.onReconnectSuccess()
        } else {
            handler.postAtTime({
                connectDevice(targetDevice)
            }, reconnectToken, SystemClock.uptimeMillis() + 1000)
        }
    }

    /**
     * Setting DISCONNECTED here means a later non-connected state change matches neither branch in
     * connectionCallback, so deviceDisconnected is not reported twice.
     */
    fun bluetoothIsOff() {
        disconnect()
        if (lastState != CONNECT_SUCCESS) {
            XCSLog.i(TAG, "bluetoothIsOff, lastState is not connect_success, skip deviceDisconnected")
        } else {
            lastState = DISCONNECTED
            deviceDisconnected()
        }
    }

    /**
     * The scan stops after 8 s if no match arrives first.
     */
    private fun findDevice() {
        bleClient.startScan(APPLICATION!!)

        commandStopScan()
    }

    private fun commandStopScan() {
        handler.sendEmptyMessageDelayed(COMMAND_STOP_SCAN, 8000)
    }

    /**
     * The pending timeout is removed first so it cannot fire after a manual stop. stopScanning is
     * skipped while Bluetooth is disabled.
     */
    internal fun stopScan() {
        handler.removeMessages(COMMAND_STOP_SCAN)
        if (BtSettingHelper.isBluetoothEnable(APPLICATION!!)) {
            bleClient.stopScanning()
        } else {
            XCSLog.w(TAG, "StopScan fail,Bluetooth is not enable")
        }
    }

    /**
     * With a null device it only logs, and no retry is scheduled. In reconnect mode it scans for
     * 1.5 s, then stops and connects. That step is posted with reconnectToken so cancelScan can
     * withdraw it.
     */
    private fun connectDevice(bleDevice: BluetoothDevice?) {
        if (bleDevice == null) {
            XCSLog.w(TAG, "bleDevice is null")
            return
        }
        if (reConnect) {
            bleClient.startScan(APPLICATION!!)
            handler.postAtTime({
                bleClient.stopScanning()
                bleClient.connectToDevice(APPLICATION!!, bleDevice.address)
            }, reconnectToken, SystemClock.uptimeMillis() + 1500)
        } else {
            bleClient.connectToDevice(APPLICATION!!, bleDevice.address)
        }
    }

    /**
     * Service discovery follows 500 ms later, through the handler.
     */
    internal fun deviceConnected(bleDevice: BluetoothDevice) {
        targetDevice = bleDevice
        commandDiscoverService()
    }

    private fun commandDiscoverService() {
        handler.sendEmptyMessageDelayed(COMMAND_DISCOVER_SERVICE, 500)
    }

    /**
     * Results come back through the bleClient discovery callback into serviceDiscovered.
     */
    private fun discoverService() {
        XCSLog.i(TAG, "discoverService")
        bleClient.discoverServices(targetDeviceMac)
    }

    /**
     * UUIDs are compared case-insensitively by uppercasing both sides. If the service appears more
     * than once, the last match wins. The chain continues only when a notify characteristic was
     * found. Without one it logs, and no callback is raised.
     */
    private fun serviceDiscovered(serviceList: List<BluetoothGattService>) {
        XCSLog.i(TAG, "serviceDiscovered")
        serviceList.forEach {
            if (it.uuid.toString().uppercase() == TARGET_SERVICE_UUID.uppercase()) {
                targetService = it
                it.characteristics.forEach { characteristic ->
                    if (characteristic.uuid.toString().uppercase() ==
                        TARGET_WRITE_CHARACTERISTIC_UUID.uppercase()
                    ) {
                        targetWriteCharacteristic = characteristic
                    }
                    if (characteristic.uuid.toString().uppercase() ==
                        TARGET_NOTIFY_CHARACTERISTIC_UUID.uppercase()
                    ) {
                        targetNotifyCharacteristic = characteristic
                    }
                }
                XCSLog.i(
                    TAG,
                    "服务查询结束:$targetService" +
                            "  write:$targetWriteCharacteristic" +
                            "  notify$targetNotifyCharacteristic"
                )
            }
        }
        if (targetNotifyCharacteristic != null) {
            XCSLog.i(TAG, "targetNotifyCharacteristic is not null,open notify")
            commandOpenNotify()
        } else {
            XCSLog.w(TAG, "targetNotifyCharacteristic is null!!!")
        }
    }

    /**
     * Returns the matched type or TYPE_UNKNOWN. A record needs at least 12 bytes and an RSSI of
     * -95 or more. Bytes 9 and 10, decoded as text, must equal "MK" ignoring case, and byte 11
     * must equal upgradeType. For example, RSSI -80, bytes 9 and 10 "mk", byte 11 0x45 and
     * upgradeType 0x45 give 69.
     */
    internal fun filterScanResult(scanResult: ScanResult): Int {
        val recordBytes = scanResult.scanRecord?.bytes
        if (recordBytes == null || recordBytes.size < 12) {
            return TYPE_UNKNOWN
        }

        val bleName = recordBytes
            .sliceArray(9..10).decodeToString()//蓝牙名
        val rssi = scanResult.rssi//信号强度

        if (rssi < RSSI_LEVEL) {
            return TYPE_UNKNOWN
        }
        //如果是MK设备
        if (bleName.uppercase() == MK_PREFIX) {
            val deviceType = recordBytes[11]

            if (deviceType.toInt() == upgradeType) {
                XCSLog.i(TAG, "DeviceFound:" + scanResult.device.address)
                return deviceType.toInt()
            }
        }
        return TYPE_UNKNOWN
    }

    /**
     * Stores both the device object and its address. Later GATT calls use the address.
     */
    internal fun deviceFound(bleDevice: BluetoothDevice, type: Int) {
        targetDevice = bleDevice
        targetDeviceMac = bleDevice.address
    }

    /**
     * When an upgrade is in progress, it reports a transfer failure before the generic
     * disconnected status. The GATT references are cleared, so the next session must rediscover
     * them.
     */
    internal fun deviceDisconnected() {
        XCSLog.i(TAG, "设备断开连接！！")
        if (upgrading) {
            bleAccessorySessionCallback?.onFileTransferFail()
        }
        targetService = null
        targetWriteCharacteristic = null
        targetNotifyCharacteristic = null

        bleAccessorySessionCallback?.onConnectStatusChanged(false)

    }

    //--------------------Open Notify----------------------------

    private fun commandOpenNotify() {
        // Waits 1 s after discovery before enabling notifications.
        handler.sendEmptyMessageDelayed(COMMAND_OPEN_NOTIFY, 1000)
    }

    /**
     * Enables notifications, then schedules the MTU request 500 ms later. The chain resumes only
     * when bleClient reports an MTU change.
     */
    private fun openNotify() {
        XCSLog.i(TAG, "OpenNotify")
        if (targetNotifyCharacteristic == null) {
            XCSLog.w(TAG, "targetNotifyCharacteristic is null")
            return
        }
        val uuid = targetService?.uuid.toString()
        bleClient.enableNotifyCharacteristic(
            targetDeviceMac, uuid, targetNotifyCharacteristic?.uuid.toString()
        )

        commandRequestMtu()
    }

    //--------------------Request Mtu----------------------------

    private fun commandRequestMtu() {
        handler.sendEmptyMessageDelayed(COMMAND_REQUEST_MTU, 500)
    }

    private fun requestMtu() {
        XCSLog.i(TAG, "requestMtu")
        // Asks for an MTU of 512 on the device at targetDeviceMac.
        bleClient.requestMtu(targetDeviceMac, 512)
    }

    /**
     * Any MTU change report completes setup, whatever value was granted.
     */
    private fun requestMtuSuccess(deviceAddress: String, mtu: Int) {
        XCSLog.i(TAG, "onMtuSuccess: $deviceAddress, $mtu")
        deviceConnectedSuccess()
    }

    /**
     * Resets the retry count and runs the timeout check. If a first connect finishes 12000 ms
     * after startConnect, that exceeds 11500, so no success is reported, the device is
     * disconnected and no message callback is registered. The same 12000 ms on a reconnect stays
     * under 14500 and reports onReconnectSuccess.
     */
    private fun deviceConnectedSuccess() {
        retryConnectTime = 0

        val costTime = System.currentTimeMillis() - startConnectTime
        val isOvertime = costTime > if (reConnect) RECONNECT_TIME_OUT else CONNECT_TIME_OUT
        if (reConnect) {
            if (!isOvertime) bleAccessorySessionCallback?.onReconnectSuccess()
        } else {
            if (!isOvertime) bleAccessorySessionCallback?.onConnectSuccess()
        }

        if (isOvertime) {
            XCSLog.i(TAG, "连接超时！！主动断开连接！！连接耗时：$costTime")
            disconnect()
        } else {
            bleClient.addMsgCallback(
                targetDeviceMac, targetService?.uuid.toString(),
                targetNotifyCharacteristic?.uuid.toString()
            ) { msg -> parseResponse(msg) }
        }
    }

    /**
     * The reply type is the hex of byte 2, and bytes 1 to 3 must match the upgradeType hex plus
     * the command. For upgradeType 0x45, bytes 45 61 07 form "456107". Payloads passed on drop the
     * leading bytes and the final byte.
     */
    private fun parseResponse(received: ByteArray) {
        // Frames of two bytes or fewer get an empty type, which no branch below matches.
        val type = if (received.size > 2) {
            InstructionUtil.toHexString(received.sliceArray(2..2), "")
        } else {
            ""
        }

        if (commandAction == COMMAND_EXECUTE_COMMAND) {
            XCSLog.i(TAG, "执行命令结果:${InstructionUtil.toHexString(received, " ")}")
            if (type == "15") {
                //忽略15通用回复包
                XCSLog.i(TAG, "执行外部命令，忽略15通用回复包")
            } else {
                bleAccessorySessionCallback?.onExecuteCmdResult(received)
                commandAction = -1
            }
        } else {
            XCSLog.i(TAG, "Notify response:${InstructionUtil.toHexString(received, " ")}")
            // Frames shorter than 4 bytes are dropped. This also keeps the slices below from
            // getting a negative range.
            if (received.size < 4) {
                XCSLog.w(TAG, "unknown response")
                return
            }
            when (type) {
                "61" -> {
                    val receiveOpt = InstructionUtil.toHexString(received.sliceArray(1..3), "")
                    if (receiveOpt == upgradeType.toHexString() + "6107") {
                        // A zero in bytes 4 and 5 sends the reply to the header handler, and any
                        // other value to the part handler. The header frame carries packet number
                        // 0, and part frames start at 1.
                        if (received.size >= 6 &&
                            InstructionUtil.toHexString(received.sliceArray(4..5), "") == "0000"
                        ) {
                            // For a header reply, the handler's byte 2 is frame byte 6.
                            parseTransferFileHeaderResponse(received.sliceArray(4 until received.size - 1))
                        } else {
                            parseTransferFilePartResponse(received.sliceArray(4 until received.size - 1))
                        }
                    } else if (receiveOpt == upgradeType.toHexString() + "6108") {
                        parseQueryFileTransferResultResponse(received.sliceArray(4 until received.size - 1))
                    } else if (receiveOpt == upgradeType.toHexString() + "6105") {
                        parseEnterBootLoaderResponse(received.sliceArray(4 until received.size - 1))
                    }
                }
                "15" -> {
                    // A generic "15" reply counts only while commandAction is
                    // COMMAND_ENTER_BOOT_LOADER, where it stands in for the 6105 reply.
                    val receiveOpt = InstructionUtil.toHexString(received.sliceArray(1..2), "")
                    if (receiveOpt == upgradeType.toHexString() + "15") {
                        if (commandAction == COMMAND_ENTER_BOOT_LOADER) {
                            parseEnterBootLoaderResponse(received.sliceArray(3 until received.size - 1))
                        } else {
                            XCSLog.i(TAG, "忽略15通用回复包")
                        }
                    }
                }
                "10" -> {
                    // Payload starts at frame byte 3, which is the first of the two bytes
                    // parseQueryIdResponse reads.
                    val receiveOpt = InstructionUtil.toHexString(received.sliceArray(1..2), "")
                    if (receiveOpt == upgradeType.toHexString() + "10") {
                        parseQueryIdResponse(received.sliceArray(3 until received.size - 1))
                    }
                }
            }
        }
    }

    //--------------------Id Query----------------------------

    private fun commandQueryId() {
        // Sent immediately, with no delay, as the first step of startUpgrade.
        handler.sendEmptyMessage(COMMAND_QUERY_ID)
    }

    /**
     * The query frame uses device byte 0xFF, but the reply must still carry the upgradeType hex to
     * be accepted.
     */
    private fun queryId() {
        XCSLog.i(TAG, "queryId")
        val data = genQueryIdData()
        bleClient.sendByteArray(
            data, targetDeviceMac, targetService?.uuid.toString(), targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * When both leading bytes are zero, the boot-loader step is skipped and the header follows
     * directly. Any other pair triggers boot-loader entry.
     */
    private fun parseQueryIdResponse(dataResponse: ByteArray) {
        //是否在bootloader模式
        if (dataResponse.size < 2) {
            XCSLog.w(TAG, "query id response too short")
            return
        }
        val type = dataResponse[0]
        val mode = dataResponse[1]
        XCSLog.i(TAG, "query id success")
        if (type.toInt() == 0x00 && mode.toInt() == 0x00) {
            XCSLog.w(TAG, "当前已经在bootloader模式")
            commandTransferFileHeader()
        } else {
            commandEnterBootLoader()
        }
    }

    //--------------------Enter Boot Loader----------------------------

    private fun commandEnterBootLoader() {
        // Waits 500 ms after the id reply before requesting boot-loader entry.
        handler.sendEmptyMessageDelayed(COMMAND_ENTER_BOOT_LOADER, 500)
    }

    private fun enterBootLoader() {
        XCSLog.i(TAG, "enterBootLoader")
        val data = genEnterBootLoaderData()
        bleClient.sendByteArray(
            data, targetDeviceMac, targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * Either 0x0F or 0x01 in the first payload byte counts as success, and the header follows 8 s
     * later. Any other value, or an empty payload, only logs and raises no callback.
     */
    private fun parseEnterBootLoaderResponse(dataResponse: ByteArray) {
        val response = dataResponse.getOrNull(0)?.toInt()

        if (response == 0x0F || response == 0x01) {
            XCSLog.i(TAG, "enter boot loader success")
            handler.postDelayed({
                commandTransferFileHeader()
            }, 8000)
        } else {
            XCSLog.w(TAG, "enter boot loader failure")
        }
    }

    //--------------------File Header Transfer----------------------------

    private fun commandTransferFileHeader() {
        handler.sendEmptyMessageDelayed(FILE_HEADER_TRANSFER, 500)
    }

    /**
     * Does nothing unless startUpgrade set upgrading and reboot has not yet cleared it.
     */
    private fun transferFileHeader() {
        if (!upgrading) {
            XCSLog.w(TAG, "not upgrading,ignore transfer file header")
            return
        }
        val data = genFileHeaderData()

        bleClient.sendByteArray(
            data, targetDeviceMac, targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * Reads payload byte 2, which is frame byte 6. A value of 0x01 starts the part transfer, and
     * anything else reports a transfer failure.
     */
    private fun parseTransferFileHeaderResponse(dataResponse: ByteArray) {
        val response = dataResponse.getOrNull(2)?.toInt()
        if (response == 0x01) {
            XCSLog.i(TAG, "file header transfer Success!!")
            startTransferFile()
        } else {
            XCSLog.w(
                TAG,
                "file header transfer failure: " + InstructionUtil.toHexString(dataResponse, " ")
            )
            bleAccessorySessionCallback?.onFileTransferFail()
        }
    }

    //--------------------File Part Transfer----------------------------

    private fun startTransferFile() {
        // allPart is the ceiling of size divided by 64: 200 bytes give 3 full parts plus 1, so 4.
        // genFileHeaderData has already set the same value.
        curPart = 0
        allPart = firmware.size / 64 + if (firmware.size % 64 != 0) 1 else 0

        commandTransferFile()
    }

    private fun commandTransferFile() {
        handler.sendEmptyMessage(FILE_TRANSFER)
    }

    private fun transferFilePart(partFileByteArray: ByteArray) {
        if (!upgrading) {
            XCSLog.w(TAG, "not upgrading,ignore transfer file part")
            return
        }
        XCSLog.i(TAG, "transferFilePart")
        bleClient.sendByteArray(
            partFileByteArray, targetDeviceMac, targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * Only one part is outstanding at a time; the next is queued after each acknowledgement. After
     * part 0 of 4, curPart is 1 and progress is 1 / 4 × 100 = 25.0. A negative reply stops the
     * chain and reports failure.
     */
    private fun parseTransferFilePartResponse(dataResponse: ByteArray) {
        val response = dataResponse.getOrNull(2)?.toInt()
        if (response == 0x01) {
            XCSLog.i(TAG, "file transfer success: curPart:$curPart allPart:$allPart")
            curPart++
            bleAccessorySessionCallback?.onFileTransferProcess((curPart).toFloat() / allPart * 100)

            commandTransferFile()
        } else {
            XCSLog.w(TAG,
                "file transfer failure: " + InstructionUtil.toHexString(dataResponse, " ")
                    + "  curPart:$curPart allPart:$allPart"
            )
            bleAccessorySessionCallback?.onFileTransferFail()
        }
    }

    //--------------------File Transfer Check----------------------------

    private fun commandQueryFileTransferResult() {
        handler.sendEmptyMessageDelayed(COMMAND_QUERY_FILE_TRANSFER_RESULT, 500)
    }

    private fun queryFileTransferResult() {
        XCSLog.i(TAG, "queryFileTransferResult")
        val data = genQueryFileTransferResultData()
        bleClient.sendByteArray(
            data, targetDeviceMac, targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
    }

    /**
     * 0x01 leads to the reboot. Anything else only logs and raises no callback.
     */
    private fun parseQueryFileTransferResultResponse(dataResponse: ByteArray) {
        val response = dataResponse.getOrNull(0)?.toInt()

        if (response == 0x01) {
            XCSLog.i(TAG, "query file transfer result success")
            commandReboot()
        } else {
            XCSLog.w(TAG, "query file transfer result failure")
        }
    }

    //--------------------Reboot----------------------------

    private fun commandReboot() {
        handler.sendEmptyMessageDelayed(COMMAND_REBOOT, 500)
    }

    /**
     * upgrading is cleared before sending, so stray transfer messages are ignored afterwards.
     * Success is reported 4.5 s later, whatever the device replies.
     */
    private fun reboot() {
        XCSLog.i(TAG, "reboot")
        val data = genRebootData()

        upgrading = false
        bleClient.sendByteArray(
            data, targetDeviceMac, targetService?.uuid.toString(),
            targetWriteCharacteristic?.uuid.toString()
        )
        handler.postDelayed({
            bleAccessorySessionCallback?.onFileTransferSuccess()
        }, 4500)
    }

    //--------------------GenerateData----------------------------

    private fun genFileHeaderData(): ByteArray {
        // Recomputes allPart with the same ceiling rule and puts packet number 0, the firmware
        // size and its CRC32 into the header.
        val firmwareSize = firmware.size
        allPart = firmwareSize / 64 + if ((firmwareSize % 64) != 0) 1 else 0
        XCSLog.i("checkTransferFilePartResult ", "partResult: $allPart")
        val fileCrc = calculateByteArrayCRC32(firmware)
        XCSLog.i("getFileHeaderCommandContent", "getFileHeaderCommandContent: $firmwareSize crc:$fileCrc")
        return F0F7Instruction.build {
            addData(upgradeType.toByte()) // 设备
            addData(0x61) // um
            addData(0x07) // 子命令
            addMinShortData8to7(0) // 包 0,数据段
            addData8to7(firmwareSize)
            addData8to7(fileCrc)
        }.bytes
    }

    /**
     * Slices maxLength × part up to whichever is smaller, maxLength × (part + 1) or the array
     * size. For a 130-byte file, part 2 takes bytes 128 and 129, writes packet number 3 and length
     * 2 × 2 = 4. A part at or beyond allPart only logs a warning.
     */
    private fun genPartFileData(fileByteArray: ByteArray, part: Int, maxLength: Int = 64): ByteArray {
        if (part >= allPart) {
            XCSLog.w(TAG, "startIndex($part) >= allPart($allPart)")
        }

        val bytes = fileByteArray.sliceArray(
            maxLength * part until
                    if (maxLength * part + maxLength > fileByteArray.size)
                        fileByteArray.size else maxLength * part + maxLength
        )
        return F0F7Instruction.build {
            addData(upgradeType.toByte()) // 设备
            addData(0x61) // um
            addData(0x07) // 子命令
            addMinShortData8to7((part + 1).toShort()) // 第part包数据
            addMinShortData8to7((bytes.size * 2).toShort()) // 数据长度
            bytes.forEach { addData8to7(it) }
        }.bytes
    }

    /**
     * Three fixed bytes, with no firmware-dependent data.
     */
    private fun genQueryIdData(): ByteArray {
        return F0F7Instruction.build {
            addData(0xFF.toByte()) // 设备
            addData(0x10) // um
            addData(0x00) // 附加数据长度
        }.bytes
    }

    /**
     * Carries the device type and both model bytes set by startConnect or reConnect.
     */
    private fun genEnterBootLoaderData(): ByteArray {
        return F0F7Instruction.build {
            addData(upgradeType.toByte()) // 设备
            addData(0x61) // um
            addData(0x05) // 子命令
            addData(upgradeModelType.toByte()) //机型标识
            addData(upgradeSubModelType.toByte()) //子机型标识
        }.bytes
    }

    private fun genQueryFileTransferResultData(): ByteArray {
        return F0F7Instruction.build {
            addData(upgradeType.toByte()) // 设备
            addData(0x61) // um
            addData(0x08) // 子命令
        }.bytes
    }

    private fun genRebootData(): ByteArray {
        return F0F7Instruction.build {
            addData(upgradeType.toByte()) // 设备
            addData(0x11) // um
        }.bytes
    }

    /**
     * CRC32 value is an unsigned 32-bit result held in a Long, so it lies between 0 and
     * 4294967295. The result stays 0 if update throws an IOException.
     */
    private fun calculateByteArrayCRC32(byteArray: ByteArray): Long {
        var crc = 0L
        val crc32 = CRC32()
        try {
            crc32.update(byteArray)
            crc = crc32.value
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return crc
    }
}
