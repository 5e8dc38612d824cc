/*
 * Wraps a BLE client for scanning, connecting to, and exchanging bytes with devices that have a
 * matching name, and reports results through two listener interfaces. Scan commands run on their
 * own handler thread. Connect, disconnect, service discovery, MTU request and sending are all
 * serialized on connectHandler's thread. A connection moves through connect, a connection-state
 * callback, service discovery 500 ms later, an MTU request, and finally notify registration with
 * onConnectSuccess. Outgoing messages are queued, split into MTU-sized chunks and written one at a
 * time, each after the previous write's status callback, with retries and a 20 s watchdog.
 */
package com.cyvizo.xcs.bleCommon

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.google.gson.Gson
import com.cyvizo.xble.client.BleClient
import com.cyvizo.xble.common.BtSettingHelper
import com.cyvizo.xble.common.ConnectionCallback
import com.cyvizo.xble.common.ScanConfiguration
import com.cyvizo.xble.protocol.impl.PlainTextProtocol
import com.cyvizo.xcs.ble.BleConnectStatus
import com.cyvizo.xcs.logging.XCSLog
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CopyOnWriteArrayList

class BleCommon(val context: Context) {


    /**
     * Message codes for scanHandler (start and stop scan) and connectHandler (all other codes),
     * plus timing limits in milliseconds.
     */
    companion object {
        private const val TAG = "BleCommon"
        private val gson: Gson = Gson()
        private const val COMMAND_START_SCAN_BLE = 1
        private const val COMMAND_CONNECT_BLE = 2
        private const val COMMAND_DISCONNECT_BLE = 3
        private const val COMMAND_STOP_SCAN_BLE = 4
        private const val COMMAND_PROCESS_SEND_QUEUE = 5
        private const val COMMAND_DISCOVER_SERVICE = 6
        private const val COMMAND_REQUEST_MTU = 7
        private const val COMMAND_CHECK_CONNECT_TIME_OUT = 8
        private const val COMMAND_CHECK_SEND_TIME_OUT = 9

        /**
         * Compared with the time elapsed since startConnectTime, and only when a failure callback
         * arrives. A failure seen after more than 35 s ends the retry cycle.
         */
        private const val CONNECT_TIME_OUT = 35_000
        /**
         * Delay for both watchdog messages. Each connect attempt and each chunk write posts one.
         */
        private const val WAIT_HANDLE_TIME_OUT = 20_000L
    }

    /**
     * onConnectSuccess fires only after discovery and the MTU change. onConnectFail fires on
     * timeout, missing device, exhausted retries or a manual disconnect. onNotify relays every
     * notification from the notify characteristic.
     */
    interface BleConnectCallback {
        fun onConnectSuccess()
        fun onConnectFail()
        fun onDeviceDisconnect(isManual:Boolean)
        fun onNotify(response: ByteArray)
    }

    interface ScanBleResultCallback {
        fun onResult(data: BleDevice)
    }


    private var bleResultCallback: ScanBleResultCallback? = null

    private var bleConnectCallback: BleConnectCallback? = null

    /**
     * Written from the callers' threads in commandSendCmdData and commandDisconnectBle, and from
     * the handler thread, so it is marked volatile.
     */
    @Volatile
    private var isSending: Boolean = false

    /**
     * Devices reported by the current scan, deduplicated by address. connectBle can only connect
     * to an address found here, so a connect request needs a prior scan that saw the device.
     */
    private var bleList: MutableList<BluetoothDevice> = CopyOnWriteArrayList()



    /**
     * Starts as CONNECTING, so a first non-connected state change takes the failure-and-retry
     * branch of connectionCallback.
     */
    private var lastState: BleConnectStatus = BleConnectStatus.CONNECTING


    private var startConnectTime :Long = -1
    /**
     * Address of the connect cycle in progress. Connection callbacks for any other address only
     * update lastState. disconnectBle sets it to an empty string, so no address matches
     * afterwards.
     */
    private var curConnectAddress :String = ""
    private val connectCommandQueue: Queue<String> = LinkedList() // 连接请求队列
    private var isConnectSuccess: Boolean = false
    private var isConnectTimeout: Boolean = false
    /**
     * True while a connect cycle owns connectHandler's COMMAND_CONNECT_BLE loop. commandConnectBle
     * posts a new message only when it is false.
     */
    private var isInRetryConnect: Boolean = false
    private var connectRetryCount = 0
    /**
     * connectBle allows an attempt while connectRetryCount is below this value, so one cycle makes
     * at most 7 connect attempts.
     */
    private val MAX_CONNECT_RETRY_TIMES = 7
    /**
     * Set by a manual disconnect or an unexpected drop. The next connectBle then ends the cycle
     * instead of retrying.
     */
    private var isNeedStopRetryConnect =false


    /**
     * Holds whole messages. currentChunks and currentChunkIndex track the message being written,
     * and retryCount counts failed writes of the current chunk, with MAX_RETRY as its limit.
     */
    private val sendQueue: Queue<ByteArray> = LinkedList()
    private val MAX_RETRY = 6
    private var currentChunks: List<ByteArray> = emptyList()
    private var currentChunkIndex = 0
    private var retryCount = 0
    /**
     * 23 is the default BLE ATT MTU, giving 20-byte chunks until requestMtuSuccess stores the
     * negotiated value.
     */
    private var currentMtu: Int = 23


    private var targetDevice: BluetoothDevice? = null
    private var targetDeviceAddress: String? = null
    private var targetService: BluetoothGattService? = null
    private var targetWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var targetNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * True only when both the write and the notify characteristics were found.
     * deviceConnectedSuccess checks it before registering for notifications.
     */
    private var hasDiscoverService = false


    private val scanThread: HandlerThread = HandlerThread("ScanThread").apply {
        start()
    }
    private val scanHandler: Handler = Handler(scanThread.looper) {
        when (it.what) {
            COMMAND_START_SCAN_BLE -> {
                startScanBleDevice()
            }
            COMMAND_STOP_SCAN_BLE -> {
                stopScanBleDevice()
            }
        }
        true
    }

    private val commonThread: HandlerThread = HandlerThread("commonThread").apply {
        start()
    }
    /**
     * Every state change here runs on commonThread, so connect retries, discovery, the MTU request
     * and chunk writes never overlap one another.
     */
    val connectHandler: Handler = Handler(commonThread.looper) {
        when (it.what) {
            COMMAND_CONNECT_BLE -> {
                handleConnectRequest()
            }

            COMMAND_DISCONNECT_BLE -> {

                disconnectBle(null)
            }

            COMMAND_PROCESS_SEND_QUEUE -> {
                processSendQueue()
            }
            COMMAND_DISCOVER_SERVICE->{
                discoverService()
            }
            COMMAND_REQUEST_MTU->{
                requestMtu()
            }
            COMMAND_CHECK_CONNECT_TIME_OUT->{
                // The connect watchdog only logs. Retries are driven by the failure callback
                // instead, and connectBle cancels this message at the start of each attempt.
                XCSLog.d(TAG,"!!发起的连接请求,没有返回结果,超时无响应 暂不处理 ")
            }
            COMMAND_CHECK_SEND_TIME_OUT->{
                // The send watchdog fires when a write got no status callback within 20 s. It
                // abandons the wait, and if whole messages are still queued it resumes processing.
                if(isSending){
                    XCSLog.d(TAG,"!!发起的传输蓝牙数据请求,没有返回结果,超时无响应 ")
                    isSending =false
                    if( !sendQueue.isEmpty()){
                        processSendQueue()
                    }
                }
            }
        }
        true
    }
    //绑定ConnectionCallback获取连接结果
    private val connectionCallback by lazy {
        // Drives the connect cycle from link-state changes. A connection schedules service
        // discovery. A failure while connecting retries after 600 ms. A drop after success reports
        // onDeviceDisconnect and sets the stop flag.
        object : ConnectionCallback {
            override fun onConnectionChange(
                deviceAddress: String,
                isSuccess: Boolean,
                isConnected: Boolean,
                newState: Int
            ) {
                XCSLog.i(TAG,"onConnectionChangeSession: $isSuccess, $isConnected $newState")
                XCSLog.i(TAG,"onConnectionChangeSession stastus: ${lastState.toString()}")
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    lastState = BleConnectStatus.CONNECT_SUCCESS
                    // Runs for any address, so discovery is scheduled even when the connected
                    // device is not the one being requested.
                    deviceConnected()
                    //此连接即当前正在请求连接的目标地址 才作状态回调,避免刚停止连接又抖动成功了
                    if(curConnectAddress == deviceAddress){
                        isConnectSuccess = true
                        XCSLog.d(TAG,"--连接结果: 当前${deviceAddress} 连接成功!!--")
                        // Re-entering the loop with isConnectSuccess set makes connectBle end the
                        // cycle. It also lets a queued address start, because handleConnectRequest
                        // polls the queue first.
                        connectHandler.sendEmptyMessage(COMMAND_CONNECT_BLE)
                    }
                } else if (lastState == BleConnectStatus.CONNECTING
                    || lastState == BleConnectStatus.CONNECT_FAIL ||
                    lastState == BleConnectStatus.DISCONNECTED) {
                    // Reached when the link is not connected and no success was recorded before. A
                    // write in progress is abandoned by clearing isSending.
                    isSending = false
                    lastState = BleConnectStatus.CONNECT_FAIL
                    //此连接即当前正在请求连接的目标地址 才作状态回调,避免刚停止连接又抖动
                    if(curConnectAddress == deviceAddress){
                        XCSLog.d(TAG,"--连接结果: 当前${deviceAddress} 连接失败--")
                        // For example, an attempt cycle started at 0 ms that sees a failure at 40
                        // 000 ms exceeds 35 000. It reports onConnectFail once, and the retry
                        // posted 600 ms later stops at the isConnectTimeout check.
                        val curTime = System.currentTimeMillis() - startConnectTime //毫秒
                        if(curTime> CONNECT_TIME_OUT) //连接失败的情况下 且当前连接的时间超过35s
                        {
                            XCSLog.i(TAG,"-连接结果:连接失败 且 连接超时！！连接耗时："+curTime+"--")
                            isConnectTimeout = true
                            bleConnectCallback?.onConnectFail()

                        }
                        isConnectSuccess = false
                        connectHandler.sendEmptyMessageDelayed(COMMAND_CONNECT_BLE,600)
                    }
                } else if (lastState == BleConnectStatus.CONNECT_SUCCESS) {
                    XCSLog.d(TAG,"---连接结果:主动断开连接--")
                    lastState = BleConnectStatus.DISCONNECTED
                    if(curConnectAddress == deviceAddress){
                        bleConnectCallback?.onDeviceDisconnect(false)
                    }
                    isNeedStopRetryConnect = true
                    connectHandler.sendEmptyMessage(COMMAND_CONNECT_BLE)
                }
            }

            override fun onConnecting(deviceAddress: String) {
                if(curConnectAddress == deviceAddress){
                    lastState = BleConnectStatus.CONNECTING
                }
            }

        }
    }
    /**
     * Reports each matching device once per scan. startScanBleDevice clears bleList, which resets
     * the deduplication.
     */
    private val scanCallback  by lazy{
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                if (result?.device != null) {
                    //介绍频繁的回调
                    if (bleList.firstOrNull { it.address == result.device.address } == null) {
                        // Unnamed devices and names without the fixed substring are neither stored
                        // nor reported. They are checked again on every later result for the same
                        // address.
                        if (!result.device.name.isNullOrEmpty()) {
                            XCSLog.d(TAG, "当前扫描蓝牙的结果是: ${result.device.name.lowercase()}")
                            if (result.device.name.lowercase().contains("xtool")) {
                                bleList.add(result.device)
                                val data = BleDevice(
                                    device_title = result.device.name!!,
                                    device_location = result.device.address,
                                    rssi = result.rssi
                                )
                                bleResultCallback?.onResult(data)
                            }
                        }
                    }
                }
            }
        }

    }

    private var bleClient : BleClient

   init {
       // Clears the target fields before building the client. The lazy scanCallback and
       // connectionCallback are first created here when passed to the builder.
       initBleData()
       val builder: BleClient.Builder = BleClient.Builder()
           .setTransferProtocol(PlainTextProtocol())
       val scanSettings = ScanSettings.Builder()
           .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
       bleClient = builder.setScanConfiguration(
               ScanConfiguration(scanCallback, scanSettings = scanSettings))
           .setOnConnectionCallback(connectionCallback)
           .setOnMtuChange { deviceAddress: String, mtu: Int ->
               requestMtuSuccess(deviceAddress,mtu)
           }
           .setOnServiceDiscoveredCallback { _: String, services:List<BluetoothGattService> ->
               serviceDiscovered(services)
           }
           .build()
   }

    private fun requestMtu() {
        XCSLog.i(TAG,"requestMtu")
        // Asks for 512. The granted value arrives through setOnMtuChange in requestMtuSuccess and
        // may be smaller.
        bleClient.requestMtu(targetDeviceAddress!!, 512)
    }

    //callback
    private fun serviceDiscovered(services: List<BluetoothGattService>) {
        // Results are used only while a target is set. initBleData clears the target after a
        // failed cycle, so late discovery callbacks then skip the search.
        if (targetDevice != null && targetDeviceAddress != null) {
            // The else branch and the break leave targetService either as the matching service or
            // null. UUIDs are compared in lowercase.
            for (service in services) {
                XCSLog.d(TAG, "对应服务有 ${service.uuid}")
                if (service.uuid.toString().lowercase() == "6e400001-b5a3-f393-e0a9-e50e24dcca9e".lowercase()) {
                    targetService = service
                    break
                } else {
                    targetService = null
                }
            }
            if (targetService != null) {
                // Picks the write and notify characteristics of the matched service by their fixed
                // UUIDs. Other characteristics are ignored.
                bleClient.getCharacteristicList(
                    targetDeviceAddress!!,
                    targetService!!.uuid.toString()
                ).forEach {
                        XCSLog.d(TAG, "对应特征值是: ${it.uuid}")
                        if (it.uuid.toString()
                                .lowercase() == "6e400002-b5a3-f393-e0a9-e50e24dcca9e".lowercase()
                        ) {
                            targetWriteCharacteristic = it
                        } else if (it.uuid.toString()
                                .lowercase() == "6e400003-b5a3-f393-e0a9-e50e24dcca9e".lowercase()
                        ) {
                            targetNotifyCharacteristic = it
                        }
                }
            }

        }

        // Both characteristics are required to continue with the MTU request. Otherwise the
        // connection stays up but onConnectSuccess never fires.
        if (targetWriteCharacteristic == null || targetNotifyCharacteristic == null) {
            hasDiscoverService = false
            XCSLog.w(TAG, "targetWriteCharacteristic or targetNotifyCharacteristic is null")
        } else {
            hasDiscoverService = true
            commandRequestMtu()
        }

    }



    private fun discoverService() {
        XCSLog.i(TAG,"discoverService $targetDeviceAddress")
        // Does nothing when no target address is set, for example after initBleData.
        targetDeviceAddress?.let {
            bleClient.discoverServices(it)
        }
    }
    internal  fun deviceConnected(){
          hasDiscoverService = false
          // Discovery is posted 500 ms after the connected state instead of running inside the
          // callback.
          connectHandler.sendEmptyMessageDelayed(COMMAND_DISCOVER_SERVICE,500)
    }

    private fun initBleData(){
        // Clears only the target references. hasDiscoverService, currentMtu and the connect flags
        // are reset elsewhere.
        targetDevice = null
        targetDeviceAddress = null
        targetService = null
        targetWriteCharacteristic = null
        targetNotifyCharacteristic = null
    }



    fun setBleConnectCallback(bleConnectCallback: BleConnectCallback?){
        this.bleConnectCallback = bleConnectCallback
    }
    fun setScanBleResultCallback(findBleResultCallback: ScanBleResultCallback?){
        this.bleResultCallback = findBleResultCallback
    }


    /**
     * 发送指令
     */

    fun commandStartScan() {
        XCSLog.d(TAG, "===commandStartScan: 发送开始扫描蓝牙指令 ===")
        // The start is delayed 1 s, and any pending start is removed first, so several calls
        // within a second produce one scan.
        scanHandler.removeMessages(COMMAND_START_SCAN_BLE)
        scanHandler.sendEmptyMessageDelayed(COMMAND_START_SCAN_BLE,1000)
    }

    fun commandStopScan() {
        XCSLog.d(TAG, "===commandStopScan: 开始发送停止扫描蓝牙指令 ===")
        // Also drops a start still waiting out its 1 s delay, so a stop can never be followed by a
        // late start.
        scanHandler.removeMessages(COMMAND_START_SCAN_BLE) //防止来不及执行start就先停止扫描了
        scanHandler.removeMessages(COMMAND_STOP_SCAN_BLE)
        scanHandler.sendEmptyMessage(COMMAND_STOP_SCAN_BLE)

    }
    /**
     * 连接请求 因涉及发送蓝牙连接请求 拿到连接超时低效等操作 放到线程里通过handler里处理
     */
    fun commandConnectBle(address: String) {
        // The queue is shared between the caller's thread and handleConnectRequest, hence the
        // lock.
        synchronized(connectCommandQueue) {
            XCSLog.d(TAG, "===commandConnectBle: 添加待连接的请求 $address ===")
            connectCommandQueue.offer(address)// 使用offer防止队列满时抛出异常
        }

        // When a cycle is already running, the address waits in the queue. The cycle picks it up
        // at its next COMMAND_CONNECT_BLE, after success or after its retries end.
        if (!isInRetryConnect) {
            XCSLog.d(TAG, "当前没有连接请求处理 ,直接开始处理连接请求")
            isInRetryConnect = true
            connectHandler.sendEmptyMessage(COMMAND_CONNECT_BLE)
        }
    }

    /**
     * 断开连接请求 通过connectHandler在连接线程里执行
     */

    fun commandDisconnectBle() {
        //先清空所有消息
        synchronized(connectCommandQueue) {
            XCSLog.d(TAG, "===commandDisconnectBle:  收到断开连接请求 ===")
            connectCommandQueue.clear()
        }
        // Reports failure to the listener before the disconnect itself runs on the handler thread.
        bleConnectCallback?.onConnectFail()
        // Pending sends and retries are removed, so the disconnect message is the next connection
        // step to run.
        connectHandler.removeMessages(COMMAND_PROCESS_SEND_QUEUE)
        connectHandler.removeMessages(COMMAND_CONNECT_BLE)
        //需要结束所有的连接请求
        isNeedStopRetryConnect = true
        isInRetryConnect = false
        isSending = false
        connectHandler.sendEmptyMessage(COMMAND_DISCONNECT_BLE)

    }

    /**
     * 申请mtu大小
     */
    private fun commandRequestMtu(){
        // Runs only after serviceDiscovered has found both characteristics.
        connectHandler.sendEmptyMessage(COMMAND_REQUEST_MTU)
    }
    /**
     * 发送数据的指令 加入发送队列通过线程统一发送 防止发送速度过快蓝牙处理不过来
     */
    fun commandSendCmdData(byteArray: ByteArray) {
        // isSending is tested and set under the same lock that processSendQueue uses to clear it.
        // This way exactly one COMMAND_PROCESS_SEND_QUEUE starts a send chain.
        synchronized(sendQueue) {
            XCSLog.d(TAG, "===commandSendCmdData: 收到传输蓝牙数据请求,加入队列中 ${byteArray.toHexArray()}===")
            sendQueue.offer(byteArray)
        if (!isSending) {
            XCSLog.d(TAG, "当前没有正在处理数据,可以直接发送处理请求")
            isSending = true
            connectHandler.sendEmptyMessage(COMMAND_PROCESS_SEND_QUEUE)
        }
        }
    }



    fun stopScanBleDevice(){
        XCSLog.d(TAG, "===stopScanBleDevice: 正式开始执行--停止扫描蓝牙指令--===")
        // Stopping is skipped with a warning when Bluetooth is off.
        if(BtSettingHelper.isBluetoothEnable(context)){
            bleClient.stopScanning()
        }else{
            XCSLog.w(TAG, "StopScan fail,Bluetooth is not enable")
        }
    }
    fun startScanBleDevice(){
        XCSLog.d(TAG, "===startScanBleDevice: 开始执行蓝牙扫描指令 ===")
        // Stops any running scan and empties bleList, so devices already seen are reported again.
        stopScanBleDevice()
        bleList.clear()
        bleClient.startScan(context)

    }

    private fun resetConnectStatus(){
        // Clears the results of the previous attempt cycle and restarts the count at zero for a
        // new address.
        isConnectSuccess = false
        isConnectTimeout = false
        connectRetryCount = 0

    }
    /**
     * 处理连接请求 含第一次发起的连接和重连等
     */

     fun handleConnectRequest() {
       // With a queued address, a fresh cycle starts: the timer, the flags and the retry count are
       // reset. With an empty queue, connectBle retries curConnectAddress, which is how the 600 ms
       // failure retries reach here.
       val address: String? = synchronized(connectCommandQueue) {
           connectCommandQueue.poll()
       }
       if(address != null)
       {
           startConnectTime =System.currentTimeMillis()//毫秒
           isNeedStopRetryConnect = false
           resetConnectStatus()
           curConnectAddress = address
           XCSLog.d(TAG,"--开始处理新的蓝牙连接请求  地址:${address}--")
       }
        connectBle(curConnectAddress)

    }

     fun connectBle(address:String){
         // Cancels the previous attempt's watchdog. A new one is posted only if another attempt is
         // made.
         connectHandler.removeMessages(COMMAND_CHECK_CONNECT_TIME_OUT)
         // The checks run in this order: stop request, success, timeout, then retry budget. Each
         // early return clears isInRetryConnect, so the next commandConnectBle can start a cycle.
         if(isNeedStopRetryConnect){
             XCSLog.d(TAG,"当前有--断开连接--请求执行,地址: $address 连接处理中止")
             resetConnectStatus()
             isNeedStopRetryConnect = false
             isInRetryConnect = false
             return
         }
         if (isConnectSuccess) {
             XCSLog.d(TAG,"当前连接已经--成功--,无需继续执行尝试动作")
             isInRetryConnect=false
             return
         }
         if (isConnectTimeout) {
             XCSLog.d(TAG,"当前连接已经--超时--,无需继续执行尝试动作")
             isInRetryConnect=false
             return
         }
         // connectRetryCount 0 through 6 allows attempts 1 through 7. The eighth call finds 7 and
         // reports onConnectFail.
         if (connectRetryCount < MAX_CONNECT_RETRY_TIMES) {
             // The device object must come from the current scan list. An address that was not
             // scanned fails immediately, without retrying.
             targetDevice = bleList.firstOrNull { it.address == address }
             if(targetDevice!=null) {
                 isInRetryConnect = true
                 connectRetryCount++
                 XCSLog.d(
                     TAG,
                     "当前开始尝试第${connectRetryCount}次蓝牙连接请求, 地址: $address"
                 )
                 targetDeviceAddress = targetDevice!!.address
                 ///触发一次20s超时监听
                 connectHandler.sendEmptyMessageDelayed(
                     COMMAND_CHECK_CONNECT_TIME_OUT,
                     WAIT_HANDLE_TIME_OUT
                 )
                 bleClient.connectToDevice(context, targetDevice!!, 2)
             }
             else{
                 XCSLog.d(
                     TAG,
                     "没有蓝牙列表里找到对应 地址: $address,直接停止尝试,上报连接失败"
                 )
                 initBleData() //data 清空
                 isInRetryConnect=false
                 bleConnectCallback?.onConnectFail()
             }
         } else {
             XCSLog.d(
                 TAG,
                 "连接请求超过尝试次数 $MAX_CONNECT_RETRY_TIMES,连接失败, 地址: $address"
             )
             initBleData()
             isInRetryConnect=false
             bleConnectCallback?.onConnectFail()
         }

     }


     fun disconnectBle(address: String?) {
        (address ?: targetDeviceAddress)?.let {
            bleClient.disconnectDevice(it)
        }
         curConnectAddress =""
    }


    /**
     * 按当前mtu大小分包
     */
    private fun splitData(data: ByteArray): List<ByteArray> {
        // Subtracts the 3-byte ATT write header. At MTU 23, a 45-byte message becomes chunks of
        // 20, 20 and 5 bytes. An empty message yields no chunks.
        val maxPayloadSize = currentMtu - 3
        val chunks = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + maxPayloadSize, data.size)
            chunks.add(data.copyOfRange(offset, end))
            offset = end
        }
        return chunks
    }

    fun ByteArray.toHexArray(): List<String> {
        // Byte is formatted as its unsigned value, so -1 becomes "FF".
        return this.map { byte -> String.format("%02X", byte) }.toList()
    }
    private fun sendChunkInternal(chunk: ByteArray) {
        // Only the address, service and write characteristic are required here. The write's status
        // lambda decides what processSendQueue does next.
        if (targetDeviceAddress != null && targetService != null && targetWriteCharacteristic != null)
        {
            //20秒 超时无响应 那就不等了 直接发送下一个命令 不在这里给断开连接 完全看本地chekck连接状态
            connectHandler.sendEmptyMessageDelayed(COMMAND_CHECK_SEND_TIME_OUT,WAIT_HANDLE_TIME_OUT)
            bleClient.sendByteArray(
                chunk,
                targetDeviceAddress!!,
                targetService!!.uuid.toString(),
                targetWriteCharacteristic!!.uuid.toString()
            ) {
                val statusCode = it.toInt() // 假设 UByte 是无符号整数
                XCSLog.d(TAG, "发送数据 状态值: $statusCode 内容: ${chunk.toHexArray()} ")
                if (statusCode == 0) { // 假设 0 表示成功
                    // On success, the chunk index advances and the next chunk or message is
                    // processed right away.
                    retryCount = 0
                    currentChunkIndex++
                    // 成功发送后立即处理下一个数据块
                    connectHandler.sendEmptyMessage(COMMAND_PROCESS_SEND_QUEUE)
                } else {
                    // A failed chunk is retried after 400 ms, up to 6 times. With the first
                    // failure, the chunk is sent 7 times in all.
                    if (retryCount < MAX_RETRY) {
                        retryCount++
                        XCSLog.w(TAG, "分包发送失败，重试第 $retryCount 次")
                        connectHandler.sendEmptyMessageDelayed(COMMAND_PROCESS_SEND_QUEUE, 400)
                    } else {
                        // After the last retry, the rest of this message is dropped and the next
                        // queued message is tried after 400 ms.
                        XCSLog.e(TAG, "分包发送失败，达到最大重试次数，终止当前数据发送")
                        currentChunks = emptyList()
                        connectHandler.sendEmptyMessageDelayed(COMMAND_PROCESS_SEND_QUEUE, 400)
                    }
                }
            }
        } else {
            XCSLog.d(TAG, "sendChunkInternal: 设备未连接或服务特征为空，停止发送")
            // Messages left in sendQueue stay there until the next commandSendCmdData sets
            // isSending and restarts processing.
            isSending = false
            currentChunks = emptyList()
        }
    }

    /**
     * Sends one chunk per call and is re-entered from the write callback. It takes a new message
     * when no chunks are pending and clears isSending when the queue is empty.
     */
    private fun processSendQueue() {
        // Each call posts a new send watchdog in sendChunkInternal, so the previous one is
        // cancelled first.
        connectHandler.removeMessages(COMMAND_CHECK_SEND_TIME_OUT)
        if (currentChunks.isEmpty()) {
            val data = synchronized(sendQueue) {
                // isSending is cleared inside the lock, so a concurrent commandSendCmdData sees
                // false only when the queue is truly empty, and starts a new chain.
                sendQueue.poll().also { if (it == null) isSending = false }
            }
            if (data == null) {
                return
            }
            currentChunks = splitData(data)
            currentChunkIndex = 0
            retryCount = 0
        }

        // All chunks are written. Clearing currentChunks makes the re-posted call take the next
        // queued message.
        if (currentChunkIndex >= currentChunks.size) {
            currentChunks = emptyList()
            connectHandler.sendEmptyMessage(COMMAND_PROCESS_SEND_QUEUE) // 触发下一轮处理
            return
        }

        val currentChunk = currentChunks[currentChunkIndex]
        sendChunkInternal(currentChunk)

    }


    /**
     * mtu设置结果
     */
    private fun requestMtuSuccess(deviceAddress:String,mtu: Int) {
        // The MTU change is the last step before onConnectSuccess. It is reported only when
        // discovery found the target service.
        XCSLog.i(TAG, "onMtuSuccess: $deviceAddress, $mtu")
        currentMtu =mtu
         if(targetService!=null){
            deviceConnectedSuccess()
     }
    }
    private fun parseResponse(response: ByteArray) {
          bleConnectCallback?.onNotify(response)
    }
    private fun deviceConnectedSuccess(){
        // Registers the notify callback before reporting success. Every notification is passed to
        // onNotify through parseResponse.
        if (hasDiscoverService) {
            bleClient.addMsgCallback(
                targetDeviceAddress!!,
                targetService!!.uuid.toString(),
                targetNotifyCharacteristic!!.uuid.toString()
            ) { response: ByteArray ->
                parseResponse(response)
            }
           bleConnectCallback?.onConnectSuccess()
        }
    }

    /**
     * 蓝牙整体开关监听 没有链接断连结果回调 或者连接失败回调上来
     */
    fun bluetoothIsOff(){
        // Disconnects first. onDeviceDisconnect is then reported only when the last known state
        // was connected, and lastState becomes DISCONNECTED.
        disconnectBle(null)
        if(lastState!=BleConnectStatus.CONNECT_SUCCESS)
        {
            XCSLog.i(TAG,"bluetoothIsOff, lastState is not connect_success, skip deviceDisconnected")
            return
        }
        lastState = BleConnectStatus.DISCONNECTED
        bleConnectCallback?.onDeviceDisconnect(false)
    }

}
