/*
 * A bound Android service that lets other clients call functions in the main web view through the
 * IScreenSaver binder interface. A client registers an IScreenSaverCallback and then calls
 * callMainInterfaceMethod. The call is posted to the main thread and run as
 * window.mainInterfaceManager.invokeFunction, and its result is broadcast to every registered
 * callback. A result longer than 65536 characters is written to a file, and only that file's path
 * is broadcast. The callback list lives in the companion object, so every instance shares it and
 * static code can reach it.
 */
package com.cyvizo.xcs

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.cyvizo.xcs.logging.XCSLog
import org.json.JSONObject
import java.io.File

class MainService : Service() {

    companion object {
        private const val TAG = "MainService"
        /**
         * RemoteCallbackList drops callbacks whose process has died, and beginBroadcast must
         * always be paired with finishBroadcast.
         */
        private val callbackList = RemoteCallbackList<IScreenSaverCallback>()

        fun sendReplyToClient(reply: String, callbackId: String?, res: String) {
            // Every registered callback gets the reply, not only the caller, so clients tell
            // replies apart by callbackId. A RemoteException from one client is printed, and the
            // loop goes on with the rest.
            val n = callbackList.beginBroadcast()
            for (i in 0 until n) {
                try {
                    callbackList.getBroadcastItem(i).onReply(reply, callbackId, res)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            callbackList.finishBroadcast()
        }

        /**
         * Broadcasts the same way as sendReplyToClient, but passes a file path through onReplyUri.
         */
        fun sendReplyUriToClient(reply: String, callbackId: String?, fileUri: String) {
            val n = callbackList.beginBroadcast()
            for (i in 0 until n) {
                try {
                    callbackList.getBroadcastItem(i).onReplyUri(reply, callbackId, fileUri)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            callbackList.finishBroadcast()
        }

        var serviceListener: ServiceListener? = null
    }

    private var lastCleanTime: Long = 0

    private val handler = Handler(Looper.getMainLooper())

    private val binder = object : IScreenSaver.Stub() {

        override fun basicTypes(
            anInt: Int,
            aLong: Long,
            aBoolean: Boolean,
            aFloat: Float,
            aDouble: Double,
            aString: String?,
        ) {
            XCSLog.d(
                TAG,
                "收到基本类型数据: int=$anInt, long=$aLong, boolean=$aBoolean, float=$aFloat, double=$aDouble, string=$aString"
            )
        }

        override fun callMainInterfaceMethod(
            inputName: String?,
            method: String?,
            callbackId: String?,
            params: String?,
        ) {
            XCSLog.d(
                TAG,
                "callMainInterfaceMethod: 收到客户端消息：inputName=$inputName, method=$method, callbackId=$callbackId, params=$params"
            )
            // Binder calls arrive on a binder thread, while the WebView must be used on the main
            // thread, so the work is posted to a handler on the main looper.
            handler.post {
                WebViewFragmentManager.getMainFragment().webView.evaluateJavascript(
                    "window.mainInterfaceManager.invokeFunction(" +
                        "${JSONObject.quote(inputName.toString())}," +
                        "${JSONObject.quote(method.toString())}," +
                        "${jsonArgument(params)})"
                ) { s: String ->
                    // Results over 64KB are handed to the client as a temp file path
                    if (s.length > 65536) {
                        XCSLog.d(TAG, "evaluateJavascript 结果超过64KB: ${s.length} bytes")
                        cleanExpiredFiles()
                        // Characters other than letters, digits, dot, underscore and hyphen become
                        // underscores, so "a/b c" gives "a_b_c" and the id cannot add path
                        // segments to the file name.
                        val safeId = callbackId.toString().replace(Regex("[^A-Za-z0-9._-]"), "_")
                        val fileName = "${safeId}_${System.currentTimeMillis()}.json"
                        val cacheDir = File(externalCacheDir, "remote_temp").apply { mkdirs() }
                        val file = File(cacheDir, fileName).apply { writeText(s) }
                        sendReplyUriToClient("receiveAsyncResult", callbackId, file.absolutePath)
                    } else {
                        sendReplyToClient("receiveAsyncResult", callbackId, s)
                    }
                }
            }
        }

        override fun registerCallback(callback: IScreenSaverCallback?) {
            callbackList.register(callback)
        }

        override fun unregisterCallback(callback: IScreenSaverCallback?) {
            callbackList.unregister(callback)
        }

        override fun getServerStatus(): String? {
            return "服务端正常运行中，进程ID: ${Process.myPid()}"
        }

        override fun requestFocus() {
            handler.post { WebViewFragmentManager.getMainFragment().webView.requestFocus() }
            handler.postDelayed({ WebViewFragmentManager.getMainFragment().webView.requestFocus() }, 2000)
        }
    }

    /**
     * Turns params into a JavaScript argument: null gives null, blank text gives undefined, and
     * any other text is quoted and parsed in the page, so it must be valid JSON. For example,
     * {"a":1} becomes JSON.parse("{\"a\":1}").
     */
    private fun jsonArgument(params: String?): String = when {
        params == null -> "null"
        params.isBlank() -> "undefined"
        else -> "JSON.parse(${JSONObject.quote(params)})"
    }

    @Synchronized
    private fun cleanExpiredFiles() {
        val now = System.currentTimeMillis()
        // A call within 300000 ms (five minutes) of the last sweep returns at once; @Synchronized
        // keeps lastCleanTime consistent between callers.
        if (now - lastCleanTime < 5 * 60 * 1000) return
        lastCleanTime = now
        val cacheDir = File(externalCacheDir, "remote_temp")
        if (!cacheDir.exists()) return
        // Files last modified more than 3600000 ms (one hour) before this sweep are deleted; a
        // newer file waits for a later sweep.
        val cutoff = now - 60 * 60 * 1000
        cacheDir.listFiles()?.forEach {
            if (it.lastModified() < cutoff) {
                it.delete()
                XCSLog.d(TAG, "删除过期临时文件: ${it.name}")
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * 定义一个回调接口，用于通知外部消息
     */
    interface ServiceListener {
        fun onMessageReceived(message: String)
        fun callMainInterfaceMethod(inputName: String, method: String, callbackId: String, params: String)
    }
}
