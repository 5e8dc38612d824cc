/*
 * Runs a loopback-only WebSocket server that sorts each client into an instruction channel, a
 * file-stream channel or an unknown group, based on the `function` query parameter of its
 * handshake. Binary frames from known channels are passed to the USB service. Broadcast methods
 * push text or bytes back to one group or to every client. `connMap` is keyed by the client's
 * remote address string and holds every client, while the two channel maps hold subsets of it.
 * `onOpen` and `onClose` keep all three maps in step. `setUsbService` should run before the server
 * starts, or `onStart` finds no callback to report to.
 */
package com.cyvizo.xcs.aoa

import android.util.Log
import org.java_websocket.WebSocket
import org.java_websocket.framing.PingFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * WebSocket 服务器类
 *
 * 功能:
 * 1. 监听固定端口 28900
 * 2. 支持双通道连接:
 *    - 指令通道: ?function=instruction&id=xxx
 *    - 文件流通道: ?function=file_stream&id=xxx
 * 3. 数据转发:
 *    - 客户端 → USB: 二进制消息发送到 USB 设备
 *    - 向客户端广播文本或二进制数据
 */
class WebSocketServerImpl : WebSocketServer(InetSocketAddress("127.0.0.1", PORT)) {

    /**
     * Only the log tag lives here; the port comes from `PORT`, which the start-up log reports as
     * 28900.
     */
    companion object {
        private const val TAG = "WebSocketImpl"
    }

    // USB 服务引用
    @Volatile
    private var usbService: UsbService? = null

    // 服务器回调
    private var serverCallback: ((isOnline: Boolean, ip: String) -> Unit)? = null

    // 用于存储客户端连接信息的 Map：使用 socket 的远程地址作为 key
    // 存储所有连接的客户端信息（用于广播、查询等）
    private val connMap = ConcurrentHashMap<String, ConnectionInfo>()

    // 指令通道连接池：用于发送控制指令
    private val instructionChannels = ConcurrentHashMap<String, WebSocket>()

    // 文件流通道连接池：用于传输数据流
    private val fileStreamChannels = ConcurrentHashMap<String, WebSocket>()

    /**
     * 设置 USB 服务引用
     * @param usbService USB 服务实例
     * @param serverCallback 服务状态回调
     */
    fun setUsbService(usbService: UsbService, serverCallback: (isOnline: Boolean, ip: String) -> Unit) {
        // The field is `@Volatile` because it is written by the caller and read on the server's
        // socket thread in `onMessage`.
        this.usbService = usbService
        // This field is plain, so the callback is seen by `onStart` only if it is set before the
        // server is started.
        this.serverCallback = serverCallback
    }

    /**
     * Both settings must be in place before `start()` is called. The library uses
     * `connectionLostTimeout` to drop clients that stop answering pings.
     */
    init {
        //reuseAddr = true: 允许地址重用，解决 "Address already in use" 错误
        isReuseAddr = true
        //设置 WebSocket 连接的「断开超时时长」：10 秒
        //10秒内如果没有收到客户端回复，就判定连接断开
        connectionLostTimeout = 10
    }


    /**
     * 解析 URL 查询参数
     * 例如: "/ws?function=instruction&id=blockly-123" -> {"function": "instruction", "id": "blockly-123"}
     */
    private fun parseQueryParams(handshake: ClientHandshake): Map<String, String> {
        // Returns an empty map if there is no query string or parsing throws, so `getChannelType`
        // then yields `UNKNOWN`.
        val params = mutableMapOf<String, String>()
        try {
            val resourceDescriptor = handshake.resourceDescriptor
            if (resourceDescriptor.contains("?")) {
                // Only the text between the first and second `?` is read, and values are not
                // URL-decoded.
                val queryString = resourceDescriptor.split("?")[1]
                queryString.split("&").forEach { param ->
                    val parts = param.split("=")
                    // A pair without exactly one `=` is dropped. For example, `id=a=b` splits into
                    // three parts and is ignored. A repeated key keeps its last value.
                    if (parts.size == 2) {
                        params[parts[0]] = parts[1]
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析查询参数失败: ${e.message}")
        }
        return params
    }

    /**
     * 根据查询参数确定通道类型
     */
    private fun getChannelType(params: Map<String, String>): ChannelType {
        // The match is exact and case-sensitive. A missing key or a value such as `Instruction`
        // gives `UNKNOWN`.
        return when (params["function"]) {
            "instruction" -> ChannelType.INSTRUCTION
            "file_stream" -> ChannelType.FILE_STREAM
            else -> ChannelType.UNKNOWN
        }
    }

    /**
     * 获取本机第一个非回环的 IPv4 地址
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()

                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address.address.size == 4) {
                        return address.hostAddress
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * This runs once the server socket is bound.
     */
    override fun onStart() {
        Log.d(TAG, "✅ WebSocket 服务器已启动")

        Log.d(TAG, "监听地址: 127.0.0.1:28900")
        Log.d(TAG, "端口重用已启用: ${isReuseAddr}")

        // The callback always reports the loopback address, because that is the only address the
        // server binds to.
        serverCallback?.invoke(true, "127.0.0.1")
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
        conn?.let {
            if (handshake != null) {

                // The remote address string is the key in every map. A new connection from the
                // same address string overwrites the earlier entry.
                val clientId = "${it.remoteSocketAddress}"

                // 解析查询参数
                val queryParams = parseQueryParams(handshake)

                // 确定通道类型
                val channelType = getChannelType(queryParams)

                // 创建连接信息
                val connectionInfo = ConnectionInfo(
                    webSocket = it,
                    channelType = channelType,
                    clientId = clientId,
                    queryParams = queryParams
                )

                // 存储到总连接 map
                connMap[clientId] = connectionInfo

                // 根据通道类型添加到对应的通道池
                when (channelType) {
                    ChannelType.INSTRUCTION -> {
                        instructionChannels[clientId] = it
                        Log.d(TAG, "🔗 [指令通道] 新客户端连接: $clientId, id=${queryParams["id"]}")
                    }
                    ChannelType.FILE_STREAM -> {
                        fileStreamChannels[clientId] = it
                        Log.d(TAG, "🔗 [文件流通道] 新客户端连接: $clientId, id=${queryParams["id"]}")
                    }
                    // `UNKNOWN` clients still sit in `connMap`. They therefore receive
                    // `broadcastBytes` and `broadcastMessage`, but not the per-channel broadcasts.
                    ChannelType.UNKNOWN -> {
                        Log.w(TAG, "⚠️ [未知通道] 新客户端连接: $clientId")
                    }
                }

                Log.d(TAG, "当前连接数: 总=${connMap.size}, 指令=${instructionChannels.size}, 文件流=${fileStreamChannels.size}")
            }
        }
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
        conn?.let {
            // The same key as in `onOpen`. The channel type stored in `connMap` decides which pool
            // to clean, so the maps stay consistent only when `onOpen` registered the connection.
            val clientId = "${it.remoteSocketAddress}"

            // 从总连接 map 中移除并获取连接信息
            val connectionInfo = connMap.remove(clientId)

            // 从对应的通道池中移除
            connectionInfo?.let { info ->
                when (info.channelType) {
                    ChannelType.INSTRUCTION -> {
                        instructionChannels.remove(clientId)
                        Log.d(TAG, "📤 [指令通道] 客户端已断开: $clientId")
                    }
                    ChannelType.FILE_STREAM -> {
                        fileStreamChannels.remove(clientId)
                        Log.d(TAG, "📤 [文件流通道] 客户端已断开: $clientId")
                    }
                    ChannelType.UNKNOWN -> {
                        Log.d(TAG, "📤 [未知通道] 客户端已断开: $clientId")
                    }
                }
            }

            Log.d(TAG, "断开原因: code=$code, reason=$reason")
            Log.d(TAG, "当前连接数: 总=${connMap.size}, 指令=${instructionChannels.size}, 文件流=${fileStreamChannels.size}")
        }
    }

    /**
     * 准备发送 Ping 控制帧
     */
    override fun onPreparePing(conn: WebSocket?): PingFrame? {
        return super.onPreparePing(conn)
    }

    override fun onMessage(conn: WebSocket?, message: String?) {
        message?.let {
            // Text frames are only logged; nothing from them reaches the USB device.
            val clientId = conn?.remoteSocketAddress?.toString() ?: "unknown"
            val connectionInfo = connMap[clientId]
            val channelType = connectionInfo?.channelType ?: ChannelType.UNKNOWN

            Log.d(TAG, "📨 [$channelType] 收到客户端文本消息: $it")
        }
    }

    override fun onMessage(conn: WebSocket?, message: ByteBuffer?) {
        message?.let {
            // Copies the bytes from the buffer's position to its limit. This advances the buffer's
            // position, so the buffer cannot be read again here.
            val data = ByteArray(it.remaining())
            it.get(data)
            val clientId = conn?.remoteSocketAddress?.toString() ?: "unknown"
            val connectionInfo = connMap[clientId]
            val channelType = connectionInfo?.channelType ?: ChannelType.UNKNOWN

            // If no USB service has been set, the `?.` call skips the send and the data is dropped
            // without a log line.
            Log.d(TAG, "📨 [$channelType] 收到客户端 ${data.size} 字节的二进制消息")

            // Only a client that opened an instruction or file-stream channel reaches the device.
            if (channelType == ChannelType.UNKNOWN) return

            // 发送到 USB TX
            usbService?.sendDataSync(data) { isSuccess, bytesWritten, packetSize ->
                if (isSuccess) {
                    Log.d(TAG, "✅ 成功发送到 USB $bytesWritten 字节的二进制数据，端点最大包=$packetSize")
                } else {
                    Log.d(TAG, "❌ 发送到 USB 失败")
                }
            }
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {

        // Errors are sorted by substring of the message. The first match wins and returns early,
        // so only the fallback branch prints a stack trace.
        val exceptionMessage = ex?.message ?: "Unknown error"

        // 特殊处理: 端口被占用
        if (exceptionMessage.contains("Address already in use", ignoreCase = true)) {
            // This usually comes from a failed bind at start-up rather than from a client, so
            // `conn` is not used here.
            Log.e(TAG, "❌ 端口 28900 已被占用，这通常是因为上一个服务器实例还未完全释放")
            Log.e(TAG, "提示: 已启用端口重用(SO_REUSEADDR)，如果问题持续，请检查是否有其他程序占用此端口")
            return
        }

        // 特殊处理: 连接断开
        if (exceptionMessage.contains("Broken pipe", ignoreCase = true)) {
            // A write to a peer that has already gone away. Cleanup is left to `onClose`.
            Log.w(TAG, "⚠️ 连接断开: 客户端 ${conn?.remoteSocketAddress}")
            return
        }

        // 其他错误
        Log.e(TAG, "❌ WebSocket 错误: conn=${conn?.remoteSocketAddress}, exception=$exceptionMessage")
        ex?.printStackTrace()
    }

    /**
     * 安全停止服务器
     * 用于在停止时安全关闭，捕获并处理可能的异常
     */
    fun stopSafely(timeoutMs: Int = 2000) {
        // Order matters: clients are closed first, then the server stops and waits up to
        // `timeoutMs`, then the pools are cleared. If `stop` throws, the catch below skips the
        // clearing.
        try {
            Log.d(TAG, "正在停止 WebSocket 服务器...")

            // 1. 主动关闭所有客户端连接
            connMap.values.forEach { connectionInfo ->
                try {
                    // Closing one client may fail without stopping the loop, so the other clients
                    // are still closed.
                    connectionInfo.webSocket.close()
                } catch (e: Exception) {
                    Log.w(TAG, "关闭连接时出错: ${e.message}")
                }
            }

            // 2. 停止服务器
            this.stop(timeoutMs)

            // 3. 清理连接池
            connMap.clear()
            // Clearing here empties the pools even when `onClose` has not removed every entry by
            // the time `stop` returns.
            instructionChannels.clear()
            fileStreamChannels.clear()

            Log.d(TAG, "✅ WebSocket 服务器已安全停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止服务器时出错: ${e.message}", e)
        }
    }

    /**
     * 向所有指令通道的客户端广播二进制数据
     * @param data 要广播的二进制数据
     */
    fun broadcastBytesToInstruction(data: ByteArray) {
        // Only sockets that are still open are sent to and counted. For example, three registered
        // clients with one half-closed give `sentCount = 2`.
        var sentCount = 0
        instructionChannels.values.forEach { conn ->
            if (conn.isOpen) {
                // Each client receives the same array as a binary frame.
                conn.send(data)
                sentCount++
            }
        }
        Log.d(TAG, "📡 [指令通道] 广播 ${data.size} 字节给 $sentCount 个客户端")
    }

    /**
     * 向所有文件流通道的客户端广播二进制数据
     * @param data 要广播的二进制数据
     */
    fun broadcastBytesToFileStream(data: ByteArray) {
        var sentCount = 0
        fileStreamChannels.values.forEach { conn ->
            if (conn.isOpen) {
                conn.send(data)
                sentCount++
            }
        }
        Log.d(TAG, "📡 [文件流通道] 广播 ${data.size} 字节给 $sentCount 个客户端")
    }

    /**
     * 向所有客户端广播二进制数据
     * @param data 要广播的二进制数据
     */
    fun broadcastBytes(data: ByteArray) {
        // Walks every registered client, including `UNKNOWN` ones, and skips closed sockets.
        connMap.values.forEach { connInfo ->
            if (connInfo.webSocket.isOpen) {
                connInfo.webSocket.send(data)
            }
        }
        Log.d(TAG, "📡 [所有通道] 广播 ${data.size} 字节给 ${connMap.size} 个客户端")
    }

    /**
     * 向所有指令通道的客户端广播消息
     */
    fun broadcastMessageToInstruction(message: String) {
        var sentCount = 0
        instructionChannels.values.forEach { conn ->
            if (conn.isOpen) {
                conn.send(message)
                sentCount++
            }
        }
        Log.d(TAG, "📡 [指令通道] 广播消息给 $sentCount 个客户端: $message")
    }

    /**
     * 向所有文件流通道的客户端广播消息
     */
    fun broadcastMessageToFileStream(message: String) {
        var sentCount = 0
        fileStreamChannels.values.forEach { conn ->
            if (conn.isOpen) {
                conn.send(message)
                sentCount++
            }
        }
        Log.d(TAG, "📡 [文件流通道] 广播消息给 $sentCount 个客户端: $message")
    }

    /**
     * 向所有客户端广播消息
     */
    fun broadcastMessage(message: String) {
        // Uses the library's own `broadcast`, which goes to the connections the library tracks
        // rather than to `connMap`. The logged count comes from `connMap`.
        broadcast(message)
        Log.d(TAG, "📡 [所有通道] 广播消息给 ${connMap.size} 个客户端")
    }

    /**
     * 获取在线客户端数量
     */
    fun getOnlineClientCount(): Int = connMap.size

    /**
     * 获取指令通道客户端数量
     */
    fun getInstructionChannelCount(): Int = instructionChannels.size

    /**
     * 获取文件流通道客户端数量
     */
    fun getFileStreamChannelCount(): Int = fileStreamChannels.size

    fun getConnClient():String{
        // Builds a text report: a four-line header with counts, a blank line, then one line per
        // client.
        var clientInfo = ""
        clientInfo += "当前连接的设备\n"
        clientInfo += "指令通道: ${instructionChannels.size} 个连接\n"
        clientInfo += "文件流通道: ${fileStreamChannels.size} 个连接\n"
        clientInfo += "总连接数: ${connMap.size}\n\n"

        // Each line shows channel type, address key and the `id` parameter, or `N/A` when the
        // handshake had none.
        connMap.values.forEach { connInfo ->
            clientInfo += "[${connInfo.channelType}] ${connInfo.clientId} (id=${connInfo.queryParams["id"] ?: "N/A"})\n"
        }
        return clientInfo
    }
}
