/*
 * Links the app to an attached USB device whose manufacturer name contains a fixed substring, and
 * relays its traffic through a WebSocket server. checkDevicePermission stores usbDevice and asks
 * for permission; usbPermissionReceiver then opens the device on a named or bulk interface and
 * calls deviceConnected, on the bulk path after first sending SET_CONFIGURATION. deviceConnected
 * starts the reader, sends a start block and starts the server. The reader coroutine tracks framed
 * packets in protocolState and forwards each read by packet type, while the send methods write to
 * the OUT endpoint. deviceDisconnected undoes these steps, and a main-looper task reports the
 * connection state every 3000 ms.
 */
package com.cyvizo.xcs.aoa

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.xcs.ad.AdWifiUtil
import com.cyvizo.xcs.data.AoAConn
import com.cyvizo.xcs.events.EventNames
import com.cyvizo.xcs.events.ServiceNames

import java.io.InputStream

import kotlin.time.Duration
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 将字节数组转为十六进制字符串（用于日志）
 * Two uppercase hex digits per byte, space separated: bytes 0x0A, -1 give "0A FF".
 */
fun ByteArray.toHexString(): String = joinToString(" ") { "%02X".format(it) }

class UsbService : Service() {

    // USB设备相关
    @Volatile
    private var usbDevice: UsbDevice? = null
    /**
     * Non-null only between a successful openDevice and deviceDisconnected; every send method
     * returns early, and the reader skips its read, while it is null.
     */
    @Volatile
    private var usbDeviceConnection: UsbDeviceConnection? = null
    /**
     * Source of every read in the listener loop, which dereferences it with !!, so openDevice must
     * have set it before startListenInPointInput runs.
     */
    @Volatile
    private var inEndPoint: UsbEndpoint? = null
    /**
     * Target of all three send methods; sendDataSync dereferences it with !!.
     */
    @Volatile
    private var outEndpoint: UsbEndpoint? = null
    /**
     * Non-null only when useNewInterface holds and an interface named AOA_USB_INTERFACE exists;
     * the permission receiver reads it to choose between connecting at once and sending the
     * control configuration first.
     */
    private var aoaUsbInterface : UsbInterface? = null
    /**
     * Loop condition of the reader coroutine; after stopListenInPointInput clears it, the loop
     * exits at its next check, at the latest once the current bulkTransfer returns.
     */
    @Volatile
    private var keepListening = false
    /**
     * Kept so startListenInPointInput refuses to launch a second reader and stopListenInPointInput
     * can join the current one.
     */
    @Volatile
    private var listeningJob: Job? = null

    // 协程作用域
    private val serviceJob = SupervisorJob()
    /**
     * Uses the IO dispatcher because bulkTransfer and controlTransfer block. With SupervisorJob, a
     * failing child does not cancel its siblings, and onDestroy cancels serviceJob to stop
     * everything launched here.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)


    /**
     * Written only by deviceConnected and deviceDisconnected through .value, which LiveData allows
     * only on the main thread; sendControlConfiguration switches to Dispatchers.Main before
     * calling them for that reason.
     */
    private val _connectedState = MutableLiveData<Boolean>(false)
    val connectedState: LiveData<Boolean> = _connectedState

    private val listenerList = mutableListOf<(ByteArray) -> Unit>()

    /**
     * Created and started in deviceConnected, then stopped and cleared in deviceDisconnected;
     * broadcastByType uses safe calls, so packets read while it is null are dropped.
     */
    @Volatile
    private var server: WebSocketServerImpl? = null



    companion object {
        private const val TAG = "UsbService"

        /**
         * Used both as the action of the PendingIntent in checkDevicePermission and in
         * permissionFilter, so the permission result reaches usbPermissionReceiver.
         */
        const val ACTION_USB_PERMISSION = "com.xTool.usbHost.USB_PERMISSION"

        // 已知的AOA设备信息
        const val VENDOR_ID = "6353"     // 0x18D1
        const val PRODUCT_ID = "11520"   // 0x2D00
        /**
         * Compared in checkHasAOAUsbInterface with UsbInterface.name as an exact, case-sensitive
         * match.
         */
        const val AOA_USB_INTERFACE = "Android Accessory Interface"


        // USB传输相关
        const val MAX_BUFFER_SIZE = 16384  // 16KB
        /**
         * Header layout used by the reader: bytes 0-1 hold the two magic bytes, bytes 2-4 a
         * big-endian payload length and byte 5 the PacketType; bytes 6-9 are never read here.
         */
        private const val HEADER_SIZE = 10  // 数据包头部大小
        private const val MAGIC_BYTE_1 = 0xBA.toByte()  // 魔数字节1
        private const val MAGIC_BYTE_2 = 0xBE.toByte()  // 魔数字节2
    }

    // 接收协议解析状态机
    private val protocolState = ProtocolState()

    val permissionFilter = IntentFilter(ACTION_USB_PERMISSION)
    // USB管理器
    private val usbManager: UsbManager by lazy {
        // lazy defers getSystemService to first use, which happens from onCreate onwards, after
        // the service's context is attached.
        getSystemService(Context.USB_SERVICE) as UsbManager
    }
    // AoA 定时推送
    private val aoaEventHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper from onCreate until onDestroy removes it, re-posting itself every
     * 3000 ms. connectedState.value!! depends on the LiveData being seeded with false.
     */
    private val aoaEventRunnable = object : Runnable {
        override fun run() {
            // 发送 AOA 连接事件

            AdWifiUtil.get()?.sendEvent(
                MBEvent(ServiceNames.AD.value,EventNames.AOA_CONNECTED.value,
                AoAConn(connectedState.value!!, currentIp)
                )
            )
            Log.d(TAG, "📤 AOA 连接事件: ip=$currentIp")

            // 下一次执行
            aoaEventHandler.postDelayed(this, 3000)
        }
    }
    /**
     * Set by the server callback in deviceConnected, cleared in deviceDisconnected, and read by
     * the periodic runnable.
     */
    private var currentIp: String = ""

    /**
     * Receivers are registered before the scan, so a permission result for a device found by
     * checkDevicePermission already has a receiver; the periodic event fires at once, then every
     * 3000 ms.
     */
    override fun onCreate() {
        super.onCreate()

        registerUsbReceiver()
        checkUsbDevices()

        aoaEventHandler.post(aoaEventRunnable)

    }


    /**
     * 注册USB设备插拔广播接收器
     */
    private fun registerUsbReceiver() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        registerReceiver(usbReceiver, filter)
        // this.permissionFilter is the property holding ACTION_USB_PERMISSION, not the local
        // attach/detach filter above.
        registerReceiver(usbPermissionReceiver, this.permissionFilter,Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * 检查已连接的USB设备
     */
    private fun checkUsbDevices() {
        // deviceList is keyed by device name, and only its values are used.
        val deviceList = usbManager.deviceList
        for ((_, device) in deviceList) {
            // checkDevicePermission overwrites usbDevice, so when several matching devices are
            // attached the permission receiver acts on the last one requested.
            if (isTargetDevice(device)) {
                checkDevicePermission(device)
            } else {
                Log.d(TAG, "Non-target USB device found: ${device.deviceName}")
            }
        }

        if (deviceList.isEmpty()) {
            Log.d(TAG, "No USB devices found")
        }
    }

    /**
     * 检查设备是否是目标AOA设备
     */
    private fun isTargetDevice(device: UsbDevice): Boolean {
        // 这里可以添加更多条件来识别特定设备
        val manufacturerMatches = device.manufacturerName?.contains("makeblock-cm")
        // manufacturerName may be null, and comparing the nullable contains result with true makes
        // null count as no match.
        return manufacturerMatches == true
    }

    /**
     * Parses UsbDevice.version as a Float and compares it with 3.2. "3.2" selects the
     * named-interface search, while "3.10" parses to 3.1 and does not; a non-numeric string makes
     * toFloat throw.
     */
    private fun useNewInterface(device: UsbDevice): Boolean {
        Log.d(TAG, "当前 USB 设备版本号: ${device.version}")
        return device.version.toFloat() >= 3.2f
    }

    /**
     * 检查USB设备权限
     */
    private fun checkDevicePermission(device: UsbDevice) {
        // Stored here because the permission receiver works from usbDevice, not from the intent's
        // extras.
        usbDevice = device
        // Request code 0 and an equal intent each time, so repeated requests share one
        // PendingIntent; the explicit package addresses the broadcast to this app.
        val permissionIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        usbManager.requestPermission(device, permissionIntent)
    }

    /**
     * 打开USB设备
     */
    private fun openDevice(device: UsbDevice): Boolean {
        // On device version 3.2 or higher, uses the interface named AOA_USB_INTERFACE. Otherwise,
        // or if no such name exists, uses the first interface with both bulk IN and OUT endpoints.
        // Returns false if neither is found; aoaUsbInterface is overwritten on every call.
        aoaUsbInterface = if (useNewInterface(device)) {
            checkHasAOAUsbInterface(device)
        } else {
            // 旧版安卓
            null
        }

        val usbUsageInterface = aoaUsbInterface ?: findBulkInterface(device)
        if (usbUsageInterface == null) return false


        (0 until usbUsageInterface.endpointCount).forEach { index ->
            val endpoint = usbUsageInterface.getEndpoint(index)
            // Endpoints are assigned by direction alone, whatever their transfer type; if several
            // share a direction, the last one scanned wins.
            if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                // 输入端点
                inEndPoint = endpoint
            } else if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                // 输出端点
                outEndpoint = endpoint
            }
        }

        // force = true lets the claim detach a kernel driver bound to the interface. Only a null
        // from openDevice counts as failure; the claim's Boolean result does not change the return
        // value.
        usbDeviceConnection = usbManager.openDevice(device)?.apply {
            claimInterface(usbUsageInterface, true)
        }

        if (usbDeviceConnection == null) {
            Log.d(TAG, "Failed to open USB device: ${device.deviceName}")
            return false
        } else {
            val interfaceType = if (aoaUsbInterface != null) "AOA" else "Bulk"
            Log.d(TAG, "openDevice Success, using $interfaceType interface")
            return true
        }

    }

    /**
     * Returns the first interface whose name equals AOA_USB_INTERFACE, or null if there is none.
     */
    private fun checkHasAOAUsbInterface(device: UsbDevice): UsbInterface? {

        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.name == AOA_USB_INTERFACE) {
                return usbInterface
            }
        }
        return null
    }

    /**
     * 查找支持Bulk传输的接口
     * 对于没有提供AOA接口Name的Android厂商类型
     * 提供默认的  bulkTransfer 接口
     */
    fun findBulkInterface(device: UsbDevice): UsbInterface? {
        // Scans in index order and returns the first interface with at least one bulk IN and one
        // bulk OUT endpoint; interrupt and isochronous endpoints do not count.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            var hasBulkIn = false
            var hasBulkOut = false

            for (j in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(j)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) hasBulkIn = true
                    if (endpoint.direction == UsbConstants.USB_DIR_OUT) hasBulkOut = true
                }
            }

            if (hasBulkIn && hasBulkOut) {
                Log.d(TAG, "Found bulk interface $i on device: ${device.deviceName}")
                return usbInterface
            }
        }
        Log.d(TAG, "NO bulk interface found on device: ${device.deviceName}")
        return null
    }

    /**
     * 发送控制配置就是最终的配置 , 绕不开的一种方式
     */
    fun sendControlConfiguration(){
        // Launched on the IO scope because controlTransfer blocks for up to its 5000 ms timeout;
        // nothing happens if no connection is open.
        serviceScope.launch {

            // requestType 0 with request 9 is the standard USB SET_CONFIGURATION request sent to
            // the device, with no data stage; a negative result means failure.
            usbDeviceConnection?.let{ connection: UsbDeviceConnection ->
                // 控制配置就是最终的配置 , 绕不开的一种方式
                val configurationResult = connection.controlTransfer(
                    0, // requestType
                    9, // USB_REQ_SET_CONFIGURATION
                    3, // configurated value
                    0, // index
                    null, // buffer
                    0, // length
                    5000 // timeout
                )
                if (configurationResult < 0) {
                    Log.d(TAG, "Failed to control USB configuration")
                    // deviceDisconnected writes LiveData, so it runs on the main thread; the
                    // usbDevice check skips it if a detach has already cleared the device.
                    withContext(Dispatchers.Main) {
                        usbDevice?.let{
                            deviceDisconnected()
                        }
                    }
                } else {
                    Log.d(TAG, "USB configuration controlled successfully")
                    // 等待 1 秒后再连接设备
                    delay(1000)

                    // usbDevice is read again after the one-second wait, so a detach during the
                    // wait prevents the connect.
                    withContext(Dispatchers.Main) {
                        usbDevice?.let{
                            deviceConnected(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否是头包
     */
    private fun isHeaderPacket(buffer: ByteArray): Boolean {
        // Needs at least HEADER_SIZE bytes as well as both magic bytes; a read shorter than 10
        // bytes is never a header, even if it starts with the magic bytes.
        return buffer.size >= HEADER_SIZE &&
               buffer[0] == MAGIC_BYTE_1 &&
               buffer[1] == MAGIC_BYTE_2
    }

    /**
     * 解析数据包长度字段（3字节，不包括头部10字节）
     */
    private fun parseDataLength(buffer: ByteArray): Int {
        // Reads bytes 2-4 as an unsigned big-endian 24-bit value: bytes 01 00 80 give 65536 + 128
        // = 65664, and the maximum is 16777215. Returns 0 for reads under 5 bytes.
        if (buffer.size < 5) return 0
        // 使用无符号位移, 避免溢出
        return ((buffer[2].toInt() and 0xFF) shl 16) or
               ((buffer[3].toInt() and 0xFF) shl 8) or
               (buffer[4].toInt() and 0xFF)
    }

    /**
     * 解析数据包类型（1字节）
     */
    private fun parsePacketType(buffer: ByteArray): PacketType {
        // Reads byte 5; buffers shorter than 6 bytes and unlisted byte values both give UNKNOWN.
        if (buffer.size < 6) return PacketType.UNKNOWN
        return PacketType.fromByte(buffer[5])
    }

    /**
     * 根据数据包类型分流发送
     */
    private fun broadcastByType(data: ByteArray, type: PacketType) {
        // Each response type goes to the same channel as its matching type, and UNKNOWN goes to
        // every channel; when server is null, every branch drops the data.
        when(type) {

            PacketType.INSTRUCTION, PacketType.INSTRUCTION_RESPONSE -> {
                server?.broadcastBytesToInstruction(data)

            }
            PacketType.FILE_STREAM, PacketType.FILE_STREAM_RESPONSE -> {
                server?.broadcastBytesToFileStream(data)
            }
            PacketType.UNKNOWN -> {
                Log.w(TAG, "⚠️ 未知类型，发送到所有通道")
                server?.broadcastBytes(data)
            }
        }
    }

    /**
     * 开始监听输入端点数据
     */
    private fun startListenInPointInput() {
        // 检查是否已经有监听协程在运行 , 如果有, 则直接返回

        if (listeningJob?.isActive == true) {
            Log.w(TAG, "监听协程已在运行")
            return
        }

        // Set before launching so the new loop's first check passes; protocolState is reset under
        // its lock because the finally block of an earlier reader also resets it.
        keepListening = true
        // 重置状态机
        synchronized(protocolState) {
            protocolState.reset()
        }

        // Each pass makes at most one bulkTransfer with a 5000 ms timeout; a timeout or error only
        // ends that pass, and the loop continues until keepListening is cleared.
        listeningJob = serviceScope.launch {
            try {
                while (keepListening) {

                    usbDeviceConnection?.let {

                        // The buffer is one max packet long, so each read returns at most one
                        // packet-sized chunk, for example 512 bytes on a high-speed bulk endpoint.
                        val bufferSize = inEndPoint!!.maxPacketSize
                        val buffer = ByteArray(bufferSize)

                        val bytesRead = it.bulkTransfer(inEndPoint, buffer, bufferSize, 5000)

                        // A zero-byte result is ignored; negative results are only logged below.
                        if (bytesRead > 0) {
                            // Trimmed to bytesRead so parsing and forwarding see only the bytes
                            // actually received.
                            val receivedData = buffer.copyOf(bytesRead)
                            Log.d(TAG, "📥 收到下位机数据: $bytesRead 字节")

                            // 解析协议包
                            synchronized(protocolState) {
                            // A header is recognised only while no payload is pending, so payload
                            // chunks that start with the magic bytes are still counted as data.
                            // Every chunk, header included, is forwarded exactly as read; nothing
                            // is reassembled here.
                            if (!protocolState.isWaitingData && isHeaderPacket(receivedData)) {

                                // 头包： 解析类型和长度
                                val dataLength = parseDataLength(receivedData)
                                val packetType = parsePacketType(receivedData)

                                Log.d(TAG, "🔖 头包: 类型=$packetType, 数据长度=$dataLength 字节")

                                // 保存头部信息
                                protocolState.currentType = packetType
                                protocolState.expectedLength = dataLength
                                protocolState.receivedLength = 0
                                // A header announcing length 0 leaves isWaitingData false, so the
                                // next read is parsed as a new header.
                                protocolState.isWaitingData = dataLength > 0

                                // Payload bytes in this read are bytesRead - 10: a 512-byte header
                                // read with length 1000 records 502/1000 and stays waiting; with
                                // length 300 it records 502/300 and resets at once.
                                if (bytesRead > HEADER_SIZE) {
                                    // 头包携带数据
                                    val headerDataSize = bytesRead - HEADER_SIZE
                                    protocolState.receivedLength = headerDataSize

                                    Log.d(TAG, "📦 头包携带数据: $headerDataSize 字节, 已接收=${protocolState.receivedLength}/${protocolState.expectedLength}")

                                    // 广播头包（includes 部分数据）
                                    broadcastByType(receivedData, packetType)

                                    // 检查是否接收完整
                                    if (protocolState.receivedLength >= protocolState.expectedLength) {
                                        Log.d(TAG, "✅ 数据在头包中已完整接收")
                                        protocolState.reset()
                                    }

                                } else {
                                    // 只有纯头包，等待后续数据包
                                    Log.d(TAG, "📋 纯头包，等待后续数据包")
                                    // With a nonzero length, the following reads are counted as
                                    // payload of currentType; the header alone is still forwarded.
                                    broadcastByType(receivedData, packetType)
                                }



                            } else if (protocolState.isWaitingData) {
                                // 纯数据包：累加数据
                                protocolState.receivedLength += bytesRead

                               // Continuation reads carry no header and are forwarded under the
                               // type saved from the header. Example: at 502/1000, a 512-byte read
                               // brings the count to 1014, which ends the packet below. The whole
                               // read is counted, even beyond expectedLength.
                               Log.d(TAG, "📦 后续数据包: 类型=${protocolState.currentType}, 本次=$bytesRead 字节, 累计=${protocolState.receivedLength}/${protocolState.expectedLength}")

                                // 广播当前类型
                                broadcastByType(receivedData, protocolState.currentType)

                                // 检查是否接收完整
                                if (protocolState.receivedLength >= protocolState.expectedLength) {
                                    Log.d(TAG, "✅ 分包数据接收完成，重置状态")
                                    protocolState.reset()
                                }

                            } else {
                                // 不是头包且不在等待数据状态
                                // 向后兼容旧协议（可能不是10字节头部，而是6字节协议）
                                if (bytesRead >= 6) {
                                    // Outside a framed transfer, byte 5 is read as the type even
                                    // without magic bytes, and only known types are forwarded. No
                                    // length is recorded, so the next read starts fresh.
                                    val packetType = PacketType.fromByte(receivedData[5])
                                    if (packetType != PacketType.UNKNOWN) {
                                        Log.d(TAG, "📨 单包数据（旧协议）: 类型=$packetType")
                                        broadcastByType(receivedData, packetType)
                                    } else {
                                        Log.w(TAG, "⚠️ 未知单包数据: 长度=$bytesRead, HEX=${receivedData.toHexString()}")
                                    }
                                } else {
                                    Log.w(TAG, "⚠️ 数据包过短: 长度=$bytesRead, HEX=${receivedData.toHexString()}")
                                }
                            }


                            } // end synchronized
                            
                        } // endif bytesRead > 0
                        
                        // bulkTransfer also returns a negative value when the 5000 ms timeout
                        // passes with no data, so this line is logged whenever the device is idle.
                        if (bytesRead < 0){
                            Log.e(TAG, "❌ 读取 USB 数据错误: $bytesRead")
                        }
                    }

                } // end of loop
            } finally {
                // Runs on every exit, including cancellation through serviceJob and any exception
                // in the loop, so a later reader starts from the idle state.
                synchronized(protocolState) {
                    protocolState.reset()
                }
            }
        }
       
    }


    /**
     * Local-binder pattern: clients in the same process cast the IBinder and call getService to
     * reach this instance directly.
     */
    inner class UsbBinder : Binder() {
        fun getService(): UsbService = this@UsbService
    }

    override fun onBind(intent: Intent): IBinder {
        return UsbBinder()
    }

    /**
     * deviceDisconnected runs first, joining the reader while serviceScope is still alive. The
     * periodic task and both receivers are then removed, and serviceJob.cancel stops any sends
     * still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        deviceDisconnected()
        aoaEventHandler.removeCallbacks(aoaEventRunnable)

        unregisterUsbReceiver()
    
        serviceJob.cancel() // 取消所有协程

    }

    /**
     * 发送普通数据到USB设备
     * @param data 要发送的数据字节数组
     * @param sendResult 发送结果回调，返回布尔值表示发送是否成功
     */
    fun sendData(data: ByteArray, sendResult: ((Boolean) -> Unit)?) {
        // 操作的时候, 需要检查设备是否连接
        if (usbDeviceConnection == null) {
            // When no connection is open, the method returns without ever invoking sendResult; the
            // other two send methods do the same.
            Log.d(TAG, "sendData: USB device not connected")
            return
        }

        // Returns at once: bulkTransfer runs on the IO dispatcher and sendResult is invoked on the
        // main thread. Concurrent calls each launch their own coroutine, so their order on the
        // wire is not fixed.
        serviceScope.launch {
            val sendDataLength = usbDeviceConnection?.bulkTransfer(outEndpoint, data, data.size, 5_000)
            withContext(Dispatchers.Main) {
                //  -1 错误, 其他 传输完成后数据的长度
                if (sendDataLength == -1) {
                    sendResult?.invoke(false)
                    return@withContext
                } else {
                    sendResult?.invoke(true)
                }
            }
        }
    }

    /**
     * 同步发送数据到USB设备（阻塞）
     * 确保顺序发送 ,
     * @param data 要发送的数据字节数组
     * @param sendResult 发送结果回调 参数：(发送是否成功, 实际发送字节数, 端点最大包大小)
     */
    fun sendDataSync(data: ByteArray, sendResult: ((Boolean, Int?, Int?) -> Unit)?) {
        // 操作的时候, 需要检查设备是否连接
        if (usbDeviceConnection == null) {
            Log.d(TAG, "sendData: USB device not connected")
            return
        }

        // Blocks the calling thread for up to 5000 ms, so calls made one after another from one
        // thread go out in that order; the callback runs on the caller's thread, with the
        // endpoint's max packet size as its third argument.
        val maxPacketSize = outEndpoint!!.maxPacketSize
        val sendDataLength = usbDeviceConnection?.bulkTransfer(outEndpoint, data, data.size, 5_000)
        
        if (sendDataLength == -1) {
            sendResult?.invoke(false, -1, maxPacketSize)
        } else {
            sendResult?.invoke(true, sendDataLength!!, maxPacketSize)
        }
    }

    /**
     * 发送流数据到USB设备
     * @param stream 输入流
     * @param progressListener 发送进度监听，参数：(发送是否成功, 是否完成, 当前进度(0-1), 消耗时间)
     */
    fun sendData(stream: InputStream, progressListener: ((Boolean, Boolean, Float?, Duration?) -> Unit)?) {
        // 操作的时候, 需要检查设备是否连接
        if (usbDeviceConnection == null) {
            Log.d(TAG, "sendData: USB device not connected")
            return
        }
        // Progress divides by stream.available(), taken once before sending, so it reaches 1.0
        // only when that value is the full stream length. For example, 40000 bytes are sent as
        // 16384, 16384 and 7232, giving 0.41, 0.82 and 1.0.
        serviceScope.launch {
            var sendDataLength = 0
            var totalSendLength = 0
            var hasError = false

            val totalSize = stream.available()
            val buffer = ByteArray(MAX_BUFFER_SIZE)

            val startMark = TimeSource.Monotonic.markNow()
            stream.use {
                // read returns -1 at end of stream; each chunk of up to MAX_BUFFER_SIZE bytes goes
                // out in one bulkTransfer, with the count just read as its length.
                while (it.read(buffer).also { length -> sendDataLength = length } != -1) {
                    val len = usbDeviceConnection?.bulkTransfer(outEndpoint, buffer, sendDataLength, 5_000)
                    // The first failed chunk leaves the loop through return@use, which still
                    // closes the stream; the final callback then reports (false, true, 0f,
                    // elapsed).
                    if (len == null || len < 0) {
                        Log.d(TAG, "Failed to send data to USB device")
                        hasError = true
                        return@use
                    }
                    // 累计已发送字节数
                    totalSendLength += sendDataLength
                    val progress = totalSendLength.toFloat() / totalSize
                    // Each progress callback waits for a switch to the main thread before the next
                    // chunk is read.
                    withContext(Dispatchers.Main) {
                        Log.d(TAG, "Progress: $progress")
                        progressListener?.invoke(true, false, progress, null)
                    }
                }
            }
            // The monotonic mark covers reading, sending and the main-thread switches, from the
            // first read to the end of the loop.
            val timeSpendOfSendData = startMark.elapsedNow()
            withContext(Dispatchers.Main) {
                progressListener?.invoke(!hasError, true, if (hasError) 0f else 1f, timeSpendOfSendData)
            }
        }
    }


    /**
     * 注册数据接收监听器
     */
    fun registerDataReceivedListener(listener: (ByteArray) -> Unit) {
        listenerList.add(listener)
    }

    /**
     * 停止监听输入端点数据
     */
    private fun stopListenInPointInput() {
        keepListening = false
        runBlocking {
            // The reader may be blocked inside bulkTransfer for up to 5000 ms; this waits until the
            // loop notices the cleared flag. runBlocking also holds the calling thread for that time.
            listeningJob?.join()//监听循环结束后协程会自动结束
        }
        // 重置协议状态
        synchronized(protocolState) {
            protocolState.reset()
        }
    }


    /**
     * Must run on the main thread because it writes LiveData. The reader starts before the server
     * exists, so packets read in that gap are dropped by broadcastByType's safe calls.
     */
    internal fun deviceConnected(device: UsbDevice) {
        startListenInPointInput()

        // 发送START命令（512字节，全0）
        val startCommand = ByteArray(512) { 0 }
        sendData(startCommand) { isSuccess ->
            Log.d(TAG, if (isSuccess) "512字节发送成功" else "512字节发送失败")
        }

        // A new server is created for each connection. Its callback stores the IP for the periodic
        // event and sends a connected event at once; the callback's first argument is ignored.
        server = WebSocketServerImpl().apply {
            setUsbService(this@UsbService) { _, ip ->
                currentIp = ip
                AdWifiUtil.get()?.sendEvent(
                    MBEvent(
                        ServiceNames.AD.value,
                        EventNames.AOA_CONNECTED.value,
                        AoAConn(true, ip)
                    )
                )
                Log.d(TAG, "📤 AOA 连接事件: ip=$currentIp")
            }
        }
        server?.start()


        usbDevice = device
        _connectedState.value = true

    }

    /**
     * 设备断开处理
     */
    internal fun deviceDisconnected() {
        // Also runs when nothing is connected, because each step uses safe calls or plain
        // assignments and a disconnected event is still sent. It blocks the caller while the
        // reader is joined.
        stopListenInPointInput()

        server?.stopSafely()

        server = null
        _connectedState.value = false

        // 清理USB连接
        usbDeviceConnection?.close()
        // close has already released the connection and the interface claimed in openDevice;
        // nulling the fields makes every send method see no connection.
        usbDeviceConnection = null
        usbDevice = null
        inEndPoint = null
        outEndpoint = null
        currentIp = ""

        // 发送USB断开事件
        AdWifiUtil.get()?.sendEvent(
            MBEvent(
                ServiceNames.AD.value,
                EventNames.AOA_CONNECTED.value,
                AoAConn(false)
            )
        )
        Log.d(TAG, "📤 AOA 连接事件: ip=$currentIp")
    }





    /**
     * USB设备附加/分离广播接收器
     */
    private val usbReceiver = object : BroadcastReceiver() {
        // Attach events reuse the permission flow. Detach events match only by manufacturer name,
        // so detaching any matching device tears down the current connection.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    device?.let {
                        if (isTargetDevice(it)) {
                            checkDevicePermission(it)
                            Log.d(TAG, "Target USB device attached: ${it.deviceName}")
                        } else {
                            Log.d(TAG, "Non-target USB device attached: ${it.deviceName}")
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    device?.let {
                        if (isTargetDevice(it)) {
                            Log.d(TAG, "Target USB device detached: ${it.deviceName}")
                            deviceDisconnected()
                        } else {
                            Log.d(TAG, "Non-target USB device detached: ${it.deviceName}")
                        }
                    }
                }
            }
        }
    }

    /**
     * USB权限广播接收器
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        // Acts on usbDevice, the device last passed to checkDevicePermission, and ignores the
        // broadcast when that is null. On grant it opens the device, then connects directly on the
        // named interface or through SET_CONFIGURATION on a bulk interface. On denial or a failed
        // open it calls deviceDisconnected.
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                usbDevice?.let { device ->
                    Log.d(TAG, "USB Broadcast received: " + intent.action + " " +usbManager.hasPermission(usbDevice))

                    if (usbManager.hasPermission(device)) {
                        Log.d(TAG, "USB permission granted for device: ${device.deviceName}")
                        if (!openDevice(device)) {
                            Log.d(TAG, "Failed to open USB device: ${device.deviceName}")
                            deviceDisconnected()
                            return
                        }
                        // 使用AOA接口时，直接标记为连接成功
                        // 使用Bulk接口时，需要先发送控制配置
                        if (aoaUsbInterface != null) {
                            // AOA接口：已经在openDevice中claim了接口，直接使用
                            deviceConnected(device)
                        } else {
                            // Bulk接口：发送控制配置后再连接
                            sendControlConfiguration()
                        }
                    } else {
                        deviceDisconnected()
                        Log.d(TAG, "USB permission denied for device: ${device.deviceName}")
                    }
                }
            }
        }
    }

    /**
     * Expects both receivers from registerUsbReceiver to still be registered; unregistering a
     * receiver twice throws IllegalArgumentException.
     */
    private fun unregisterUsbReceiver() {
        unregisterReceiver(usbReceiver)
        unregisterReceiver(usbPermissionReceiver)
    }
    
   

}
