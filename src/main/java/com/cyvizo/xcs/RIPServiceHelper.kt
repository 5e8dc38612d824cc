/*
 * Binds to RIPService from a coroutine, waits for the binder callback, then forwards PRN
 * generation requests over that binder. The ServiceConnection callbacks and the public methods
 * share ripService, isConnected and connectionDeferred; connect suspends on the deferred until a
 * callback completes it. generatePrnFile returns null unless connect has succeeded first, and
 * disconnect unbinds and then asks the service to shut down.
 */
package com.cyvizo.xcs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.cyvizo.xcs.logging.XCSLog

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * RIP服务辅助类
 * 用于管理RIPService的绑定和调用
 */
class RIPServiceHelper(private val context: Context) {

    private val TAG = "RIPServiceHelper"
    private var ripService: IRIPService? = null
    private var isConnected = false
    /**
     * Holds a pending bind result; connect creates it only when it is null, so a second connect
     * during a pending bind awaits the same one.
     */
    private var connectionDeferred: CompletableDeferred<Boolean>? = null

    /**
     * 服务连接回调
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            XCSLog.d(TAG, "Service connected")
            ripService = IRIPService.Stub.asInterface(service)
            isConnected = true
            // Wakes the connect call suspended on the deferred, so it returns true.
            connectionDeferred?.complete(true)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            XCSLog.d(TAG, "Service disconnected")
            ripService = null
            isConnected = false
            // Completing with false makes a waiting connect return false at once instead of after
            // the timeout.
            connectionDeferred?.complete(false)
            connectionDeferred = null
        }
    }

    /**
     * 连接到RIP服务
     * 如果已经连接，直接返回true
     */
    suspend fun connect(): Boolean {
        if (isConnected) {
            return true
        }

        if (connectionDeferred == null) {
            connectionDeferred = CompletableDeferred()
        }

        val intent = Intent(context, RIPService::class.java)
        val bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        if (!bound) {
            XCSLog.e(TAG, "Failed to bind to RIPService")
            // 绑定失败，清理 deferred
            connectionDeferred = null
            return false
        }

        // 等待连接完成，但设置超时防止无限等待
        val result = withTimeoutOrNull(5000) {
            connectionDeferred?.await() ?: false
        } ?: false

        // 如果连接失败或超时，清理 deferred
        if (!result) {
            // Clearing the deferred lets the next connect start with a fresh one instead of
            // awaiting an already completed false.
            connectionDeferred = null
        }
        return result
    }

    /**
     * 断开服务连接
     * 已连接时解绑服务，并尝试关闭RIP进程
     */
    fun disconnect() {
        if (isConnected) {
            try {
                // 先解绑服务
                context.unbindService(serviceConnection)

                ripService?.let { service ->
                    XCSLog.d(TAG, "Calling shutdown to close RIPService process")
                    try {
                        service.shutdown()
                    } catch (e: Exception) {
                        // shutdown() 可能抛出异常，但我们已经尝试关闭了进程
                        XCSLog.w(TAG, "Error calling shutdown (process may have already exited)", e)
                    }
                }

                connectionDeferred = null

                isConnected = false
                ripService = null
                XCSLog.d(TAG, "Service disconnected and process shutdown")
            } catch (e: Exception) {
                XCSLog.e(TAG, "Error disconnecting from service", e)
                // 即使出错也尝试重置状态
                isConnected = false
                ripService = null
                connectionDeferred = null
            }
        }
    }

    /**
     * 调用RIP接口生成PRN文件
     * 注意：Binder调用会阻塞当前线程
     *
     * @param inputFilePath 输入文件路径
     * @param prnConfigName PRN配置名称
     * @param outfile 输出文件路径（PRN文件）
     * @return 转换结果，如果服务未连接或调用出错返回null
     */
    fun generatePrnFile(
        inputFilePath: String,
        prnConfigName: String,
        outfile: String
    ): Int? {
        // Only the flag is checked; a null ripService would also yield null through the safe call.
        if (!isConnected) {
            XCSLog.e(TAG, "Service not connected")
            return null
        }

        return try {
            val result = ripService?.generatePrnFile(inputFilePath, prnConfigName, outfile)
            XCSLog.d(TAG, "generatePrnFile result: $result")
            result
        } catch (e: Exception) {
            XCSLog.e(TAG, "Error calling generatePrnFile", e)
            null
        }
    }

    /**
     * 检查服务连接状态
     */
    fun isServiceConnected(): Boolean = isConnected

}
