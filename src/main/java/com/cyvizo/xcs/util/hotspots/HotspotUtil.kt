/*
 * Handles Wi-Fi scanning and hotspot connection through one process-wide instance. A scan caller
 * queues a HotspotResultCallback and calls startScan, which posts a 15-second timeout to a private
 * HandlerThread. If the registered HotspotBroadcastReceiver gets results first, it cancels that
 * timeout and drains the queue; otherwise the timeout empties the queue without calling anyone.
 * Connection requests wait in a second queue and are served one at a time: networkCallback
 * completes the head request, starts the next one and re-arms a 60-second timeout that retries the
 * head. disposeAll tears all of this down and clears the singleton.
 */
package com.cyvizo.xcs.util.hotspots

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.cyvizo.xcs.logging.XCSLog
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

//扫描wifi，把扫描的热点回调;
//连接热点，把连接状态回调
class HotspotUtil private constructor(context: Context) {

    companion object {
        // 连接成功时的状态码
        const val CONNECT_SUCCESS = -1

        // 连接失败时的状态码
        const val CONNECT_FAILED = 0

        //wifi列表callback回调超时的消息
        const val WIFI_LIST_CALLBACK_TIME_OUT = 1

        //wifi连接callback回调超时的消息
        const val WIFI_CONNECT_CALLBACK_TIME_OUT = 2


        @Volatile
        private var hotspotUtil: HotspotUtil? = null
        private const val TAG = "HotspotUtil"

        /**
         * Only the first call's context is used. Later calls return the existing instance and
         * ignore their argument until disposeAll clears it.
         */
        fun getInstance(context: Context): HotspotUtil {
            return hotspotUtil ?: synchronized(this) {
                hotspotUtil ?: HotspotUtil(context).also { hotspotUtil = it }
            }
        }
    }

    //持对context的弱应用
    private val contextWeak = WeakReference(context)

    //wifi管理器
    private val wifiManager: WifiManager

    private var hotspotBroadcastReceiver: HotspotBroadcastReceiver? = null

    //连接状态管理器
    private val connectivityManager: ConnectivityManager

    //子线程
    private var handlerThread: HandlerThread? = null

    //wifi扫描列表的callBack回调队列
    private var hotspotResultCallbackQueue: Queue<HotspotResultCallback>? = null

    //wifi连接的callBack回调队列
    private var hotspotConnectRequestQueue: Queue<HotspotConnectRequest>? = null

    //handle
    private var handler: Handler? = null

    /**
     * Guards every unregisterNetworkCallback call here, so unregistering happens only while
     * networkCallback is registered.
     */
    private var hasRegisterNetwork = false
    @Volatile
    private var scanning:Boolean = false

    fun isScanning(): Boolean {
        return scanning
    }

    fun setScanning(scanning: Boolean) {
        this.scanning = scanning
    }

    // 是否结束请求，判断connectHotspot 事件是否走完了
    var isConnectRequestFinish = true
        /**
         * Only the queue methods change this flag. Adding a request sets it false; peeking or
         * polling an empty queue, or polling the last request, sets it true.
         */
        private set

    /**
     * Messages run on handlerThread's looper. Every branch returns true, so each message counts as
     * handled here.
     */
    private fun initHandler(looper: Looper) {
        handler = Handler(looper) { msg ->
            when (msg.what) {
                // On a scan timeout, the pending result callbacks are dropped without being
                // called, and scanning is cleared.
                WIFI_LIST_CALLBACK_TIME_OUT -> {
                    clearWifiListQueue()
                    scanning = false
                    true
                }

                // On a connect timeout, the head request is peeked, not removed, so the same SSID
                // is requested again. It stays at the head until a network callback polls it.
                WIFI_CONNECT_CALLBACK_TIME_OUT -> {
                    if (!isConnectRequestFinish) {
                        val nextRequest = pollHotspotConnectRequest(false)
                        connectHotspot(nextRequest!!.ssid, nextRequest.passphrase)
                    }
                    true
                }

                else -> {
                    true
                }
            }
        }
    }

    init {
        wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        //新建线程
        handlerThread = HandlerThread("HotspotUtil", Thread.NORM_PRIORITY)
        handlerThread!!.start()
        // The thread must be started before its looper is read. The handler must also exist before
        // the receiver is registered, so the receiver's timeout removal has a handler to act on.
        initHandler(handlerThread!!.looper)
        this.hotspotConnectRequestQueue = ConcurrentLinkedQueue()
        this.hotspotResultCallbackQueue = ConcurrentLinkedQueue()
        registerBroadcastReceiver()
    }

    private fun registerBroadcastReceiver() {
        hotspotBroadcastReceiver = HotspotBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // Bridges the receiver back into this instance: startWifiScan maps to startScan, and the
        // other methods map to the callback queue, the scanning flag and the timeout removal.
        hotspotBroadcastReceiver?.setWifiUtilsListener(object : HotspotBroadcastReceiver.WifiUtilsListener {
            override fun startWifiScan(): Boolean {
                return this@HotspotUtil.startScan()
            }

            override fun pollHotspotResultCallback(): HotspotResultCallback? {
                return this@HotspotUtil.pollHotspotResultCallback()
            }

            override fun setScanning(state: Boolean) {
                this@HotspotUtil.setScanning(state)
            }

            override fun hasReceiveWifiList() {
                removeAllWifiListHandlerMessage()
            }
        })
        // The constructor's context is still strongly held while init runs, so the weak reference
        // is non-null here.
        contextWeak.get()!!.registerReceiver(hotspotBroadcastReceiver!!, intentFilter)
    }

    /**
     * Only queues the request and marks the queue unfinished; it does not start a connection
     * itself.
     */
    fun addHotspotConnectRequest(connectRequest: HotspotConnectRequest) {
        hotspotConnectRequestQueue?.add(connectRequest)
        this.isConnectRequestFinish = false
    }

    /**
     * With isPoll false the head is only peeked; with true it is removed. For example, with queue
     * [A, B], a poll returns A and leaves isConnectRequestFinish false. A second poll returns B
     * and sets the flag true, and a third returns null.
     */
    fun pollHotspotConnectRequest(isPoll: Boolean): HotspotConnectRequest? {
        if (hotspotConnectRequestQueue == null || hotspotConnectRequestQueue!!.size == 0) {
            this.isConnectRequestFinish = true
            return null
        }
        if (isPoll) {
            val poll = hotspotConnectRequestQueue?.poll()
            if (hotspotConnectRequestQueue != null && hotspotConnectRequestQueue!!.size == 0) {
                this.isConnectRequestFinish = true
            }
            return poll
        }
        return hotspotConnectRequestQueue!!.peek()
    }

    /**
     * Null is ignored. Each queued callback is either called once by the receiver or dropped by
     * the scan timeout.
     */
    fun addHotspotResultCallback(waitCallback: HotspotResultCallback?) {
        if (waitCallback == null) return
        hotspotResultCallbackQueue?.add(waitCallback)
        XCSLog.d("WifiRpc", "=======加入队列========size:${hotspotResultCallbackQueue?.size}  thread.id:${Thread.currentThread().id}")
    }

    /**
     * Returns null for an empty queue, and that null is what ends the receiver's drain loop.
     */
    fun pollHotspotResultCallback(): HotspotResultCallback? {
        if (hotspotResultCallbackQueue == null || hotspotResultCallbackQueue!!.size == 0) {
            return null
        }
        return hotspotResultCallbackQueue?.poll()
    }

    //扫描wifi热点
    fun startScan(): Boolean {
        // The flag is set even if the platform refuses the scan and startScan returns false. The
        // receiver or the scan timeout clears it.
        scanning = true
        val startScan = wifiManager.startScan()
        XCSLog.d(TAG, "=================开始扫描=======================$startScan")
        //把上一次没有处理完wifi热点回调给删除，时间一到过期了
        removeAllWifiListHandlerMessage()
        // Each scan gets a fresh 15-second window. A second startScan inside that window restarts
        // the window instead of adding a second timeout.
        handler?.sendEmptyMessageDelayed(WIFI_LIST_CALLBACK_TIME_OUT, 15000L)
        return startScan
    }

    fun connectHotspot(ssid: String, password: String) {
            connectHotspotHighVersion(ssid, password)
    }

    /**
     * One callback object serves all connection requests, so each answer is matched to whichever
     * request is at the head of the queue.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            XCSLog.d(TAG, "======onAvailable: ====连接成功======")
            // Binding sends this process's sockets over the new network until onUnavailable or
            // onLost unbinds it.
            connectivityManager.bindProcessToNetwork(network)
            val connectRequest = pollHotspotConnectRequest(true)
            if (connectRequest != null) {
                connectRequest.hotspotConnectCallback.onConnectSuccess(network)
                // Requests still queued are chained: the next head is connected and the 60-second
                // timeout is restarted. When none remain, the timeout is cancelled.
                if (!isConnectRequestFinish) {
                    val nextRequest: HotspotConnectRequest? = pollHotspotConnectRequest(false)
                    connectHotspot(nextRequest!!.ssid, nextRequest.passphrase)
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    handler!!.sendEmptyMessageDelayed(WIFI_CONNECT_CALLBACK_TIME_OUT, 60000L)
                    XCSLog.d(TAG, "========networkCallback======onAvailable  连接成功 继续处理下一个wifi连接请求")
                } else {
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    XCSLog.d(TAG, "========networkCallback======onAvailable  处理完所有wifi连接请求")
                }
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            // The system has released the request: there is nothing left to unregister.
            hasRegisterNetwork = false
            XCSLog.d(TAG, "======onAvailable: ====连接失败======")
            // A failure takes the same path as a success, except that onConnectFail is reported to
            // the head request before moving on.
            val connectRequest = pollHotspotConnectRequest(true)
            if (connectRequest != null) {
                connectRequest.hotspotConnectCallback.onConnectFail()
                if (!isConnectRequestFinish) {
                    val nextRequest: HotspotConnectRequest? = pollHotspotConnectRequest(false)
                    connectHotspot(nextRequest!!.ssid, nextRequest.passphrase)
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    handler!!.sendEmptyMessageDelayed(
                        WIFI_CONNECT_CALLBACK_TIME_OUT,
                        60000L)
                    XCSLog.d(TAG, "========networkCallback======onUnavailable  连接失败 继续处理下一个wifi连接请求")
                }else{
                    handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                    XCSLog.d(TAG, "========networkCallback======networkCallback  处理完所有wifi连接请求")
                }
            }
            // Unbinding returns the process to the system default network after a failed request.
            connectivityManager.bindProcessToNetwork(null)
        }

        override fun onLost(network: Network) {
            XCSLog.d(TAG, "======onLost: ====连接丢失======")
            super.onLost(network)
            // Traffic falls back to the default network once the bound network is lost.
            connectivityManager.bindProcessToNetwork(null)
        }
    }

    //通过WifiNetworkSpecifier请求连接指定热点
    private  fun connectHotspotHighVersion(ssid: String, password: String) {
        XCSLog.d(TAG, "======connectHotspotHighVersion: ====高版本获取网络======")
        // Only a WPA2 passphrase is set, so the specifier describes a WPA2-Personal network with
        // exactly this SSID.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()
        // Asks for trusted, not-restricted Wi-Fi that matches the specifier; requestNetwork then
        // reports back through networkCallback.
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .setNetworkSpecifier(specifier).build()
        // The same networkCallback object serves every request, so an earlier request is released
        // first. hasRegisterNetwork lets disposeAll unregister it.
        if (hasRegisterNetwork) connectivityManager.unregisterNetworkCallback(networkCallback)
        connectivityManager.requestNetwork(request, networkCallback)
        hasRegisterNetwork = true
    }

    /**
     * An exception from either unregistration is logged, and the handler and thread are still
     * stopped afterwards.
     */
    fun disposeAll() {
        try{
            if (hotspotBroadcastReceiver != null && contextWeak.get() != null) {
                contextWeak.get()!!.unregisterReceiver(hotspotBroadcastReceiver)
            }
            if (hasRegisterNetwork) {
                connectivityManager.unregisterNetworkCallback(networkCallback)
                hasRegisterNetwork = false
            }
        }catch (e:Exception) {
            XCSLog.e(TAG, "disposeAll: unregisterReceiver error", e)
        }

        // Pending timeouts are removed first. quitSafely then lets messages that are already due
        // finish before the looper stops.
        handler?.removeCallbacksAndMessages(null)
        handlerThread?.quitSafely()
        // The receiver is gone, so the next getInstance builds an instance that registers it again.
        hotspotUtil = null
    }

    //接收到wifi列表后删除超时列表接收机制
    fun removeAllWifiListHandlerMessage() {
        // Called from startScan and from the receiver when results arrive, so a stale timeout
        // cannot clear callbacks that were just served.
        handler?.removeMessages(WIFI_LIST_CALLBACK_TIME_OUT)
    }

    //清除wifi列表，用于超时的时候用，就不是错过wifi列表, 不接收就是错过wifi列表
    private fun clearWifiListQueue() {
        hotspotResultCallbackQueue?.clear()
    }

    /**
     * listStr is the JSON array of HotspotInfo entries built by the receiver.
     */
    interface HotspotResultCallback {
        fun onResult(listStr: String)
    }

    /**
     * onConnectSuccess receives the network just bound to the process; onConnectFail is called
     * from onUnavailable.
     */
    interface HotspotConnectCallback {
        fun onConnectSuccess(network: Network?)
        fun onConnectFail()
    }
}
