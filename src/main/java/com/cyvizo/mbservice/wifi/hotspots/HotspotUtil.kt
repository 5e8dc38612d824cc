/*
 * Runs Wi-Fi scans and connections to chosen access points through one shared instance, created
 * lazily by getInstance. Callers waiting for scan results are kept as callbacks in a FIFO queue
 * that the registered HotspotBroadcastReceiver reaches through a listener, and a 15-second handler
 * message empties that queue if no list arrives. Connection requests are also queued: the head
 * request is the one in progress, and the network callback removes it when answered and then
 * starts the next one under a 60-second timeout. Timeout messages run on a private HandlerThread,
 * and disposeAll unregisters everything and clears the singleton.
 */
package com.cyvizo.mbservice.wifi.hotspots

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
import android.util.Log
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * The constructor is private, so instances come only from getInstance, which keeps the receiver
 * and the network callback registered once per process.
 */
class HotspotUtil private constructor(context: Context) {
    private var hotspotBroadcastReceiver: HotspotBroadcastReceiver? = null
    private var handlerThread: HandlerThread? = null

    /**
     * This flag is written from the caller's thread in startScan, from the handler thread on scan
     * timeout, and by the receiver through setScanning, so it is volatile.
     */
    @Volatile
    var isScanning: Boolean = false
    /**
     * Bound to handlerThread's looper, so both timeout messages are handled off the main thread.
     */
    private var handler: Handler? = null
    /**
     * Inside init the constructor parameter still holds the context strongly, so the get() in
     * registerBroadcastReceiver is non-null there; disposeAll skips unregistering if the context
     * has since been collected.
     */
    private val contextWeak: WeakReference<Context>
    private val wifiManager: WifiManager
    private var hotspotResultCallbackQueue: Queue<HotspotResultCallback>? = null
    private val connectivityManager: ConnectivityManager
    private val networkCallback: ConnectivityManager.NetworkCallback

    /**
     * 是否已经注册网络
     */
    private var hasRegisterNetwork = false
    /**
     * The head of this queue is the request currently being connected; it stays queued until a
     * network callback polls it.
     */
    private var hotspotConnectRequestQueue: Queue<HotspotConnectRequest>? = null
    /**
     * Set to false whenever a request is added and to true once the connect queue is found or left
     * empty; the network callback reads it to decide whether to chain the next request.
     */
    @Volatile
    private var connectRequestFinish = true

    interface HotspotResultCallback {
        fun onResult(data: String?)
    }

    interface HotspotConnectCallback {
        fun onConnectSuccess(network: Network?)
        fun onConnectFail()
    }

    init {
        contextWeak = WeakReference<Context>(context)
        wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The looper exists only after start(), so the thread must be started before the handler
        // is built.
        handlerThread = HandlerThread(TAG, Thread.NORM_PRIORITY)
        handlerThread!!.start()
        val looper = handlerThread!!.looper
        initHandler(looper)
        // Both queues are created before the receiver is registered because the listener polls the
        // result queue as soon as broadcasts arrive.
        hotspotConnectRequestQueue = LinkedList<HotspotConnectRequest>()
        hotspotResultCallbackQueue = LinkedList<HotspotResultCallback>()
        registerBroadcastReceiver()
        // One callback object is reused for every request, so connectHotspotHighVersion
        // unregisters it before requesting again; registering the same callback twice makes
        // ConnectivityManager throw.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Log.d(TAG, "======onAvailable: ====连接成功======")
                // A network obtained through a specifier is not the default route, so the whole
                // process is bound to it to send its sockets over this Wi-Fi.
                connectivityManager.bindProcessToNetwork(network)
                // Passing true removes the head request, which is the one this callback answers,
                // and marks the queue finished if it is now empty.
                val request = pollHotspotConnectRequest(true)
                if (request != null) {
                    request.hotspotConnectCallback.onConnectSuccess(network)
                    // Example: with A and B queued, success for A removes A, the flag stays false,
                    // B is peeked and connected; when B succeeds the queue empties and the else
                    // branch cancels the timeout.
                    if (!isConnectRequestFinish) {
                        //连接下一个热点
                        val request = pollHotspotConnectRequest(false)
                        connectHotspot(request!!.ssid, request.passphrase)
                        handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                        handler!!.sendEmptyMessageDelayed(
                            WIFI_CONNECT_CALLBACK_TIME_OUT,
                            60L * 1000L
                        )
                        Log.d(
                            TAG,
                            "========networkCallback======onAvailable  连接成功 继续处理下一个wifi连接请求"
                        )
                    } else {
                        handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                        Log.d(
                            TAG,
                            "========networkCallback======onAvailable  处理完所有wifi连接请求"
                        )
                    }
                }
            }

            // Reached when the platform cannot satisfy the request; the head request gets
            // onConnectFail and the queue advances exactly as on success.
            override fun onUnavailable() {
                super.onUnavailable()
                Log.d(TAG, "======onAvailable: ====连接失败======")
                val request = pollHotspotConnectRequest(true)
                if (request != null) {
                    request.hotspotConnectCallback.onConnectFail()
                    if (!isConnectRequestFinish) {
                        //连接下一个热点
                        val request = pollHotspotConnectRequest(false)
                        connectHotspot(request!!.ssid, request.passphrase)
                        handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                        handler!!.sendEmptyMessageDelayed(
                            WIFI_CONNECT_CALLBACK_TIME_OUT,
                            60L * 1000L
                        )
                        Log.d(
                            TAG,
                            "========networkCallback======onUnavailable  连接失败 继续处理下一个wifi连接请求"
                        )
                    } else {
                        handler!!.removeMessages(WIFI_CONNECT_CALLBACK_TIME_OUT)
                        Log.d(
                            TAG,
                            "========networkCallback======networkCallback  处理完所有wifi连接请求"
                        )
                    }
                }
                // Unbinding after a failure returns the process to the system default network.
                connectivityManager.bindProcessToNetwork(null)
            }

            // A lost network only unbinds the process; the request queue is left untouched.
            override fun onLost(network: Network) {
                Log.d(TAG, "======onLost: ====连接丢失======")
                super.onLost(network)
                connectivityManager.bindProcessToNetwork(null)
            }
        }
    }

    private fun initHandler(looper: Looper) {
        // Every branch returns true, so the handler consumes all messages itself.
        handler = Handler(looper) { msg ->
            when (msg.what) {
                // No scan list arrived within 15 seconds: every waiting callback is dropped, so
                // later callers do not receive an old list, and scanning is marked stopped.
                WIFI_LIST_CALLBACK_TIME_OUT -> {
                    clearWifiListQueue()
                    isScanning = false
                    return@Handler true
                }

                // Re-issues the connection for the request still at the head without removing it
                // and without reporting success or failure to it.
                WIFI_CONNECT_CALLBACK_TIME_OUT -> {
                    if (!isConnectRequestFinish) {
                        val request = pollHotspotConnectRequest(false)
                        connectHotspot(request!!.ssid, request.passphrase)
                    }
                    return@Handler true
                }

                else -> return@Handler true
            }
        }
    }

    /**
     * Bridges the receiver to this instance: it can start scans, take waiting callbacks, set the
     * scanning flag and cancel the scan timeout.
     */
    private fun registerBroadcastReceiver() {
        hotspotBroadcastReceiver = HotspotBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        hotspotBroadcastReceiver!!.setScanListener(object :
            HotspotBroadcastReceiver.HotspotScanListener {
            override fun startWifiScan(): Boolean {
                return startScan()
            }

            // Each read of this property removes one callback from the queue, so a reader gets a
            // different callback every time.
            override val hotSpotResultCallback: HotspotResultCallback? get() {
                return pollHotspotResultCallback()
            }

            override fun setScanning(isScanning: Boolean) {
                this@HotspotUtil.isScanning = isScanning
            }

            // Cancels the 15-second scan timeout, so the waiting callbacks are not cleared once a
            // list has arrived.
            override fun hasReceiveWifiList() {
                removeAllWifiListHandlerMessage()
            }
        })
        contextWeak.get()!!.registerReceiver(hotspotBroadcastReceiver, intentFilter)
    }

    /**
     * 队列管理接口
     */
    @Synchronized
    fun addHotspotConnectRequest(request: HotspotConnectRequest) {
        // Only enqueues and marks work as pending; nothing here starts a connection.
        if (hotspotConnectRequestQueue != null) {
            hotspotConnectRequestQueue!!.add(request)
        }
        connectRequestFinish = false
    }

    @Synchronized
    fun pollHotspotConnectRequest(isPoll: Boolean): HotspotConnectRequest? {
        // The condition reduces to a non-null, non-empty queue; an empty queue marks requests
        // finished and the method returns null.
        if (hotspotConnectRequestQueue != null && (hotspotConnectRequestQueue == null || hotspotConnectRequestQueue!!.size != 0)) {
            // true removes the head request and false only peeks at it.
            if (isPoll) {
                val info =
                    if (hotspotConnectRequestQueue == null) null else hotspotConnectRequestQueue!!.poll()
                if (hotspotConnectRequestQueue != null && hotspotConnectRequestQueue!!.size == 0) {
                    connectRequestFinish = true
                }
                return info
            } else {
                return hotspotConnectRequestQueue!!.peek()
            }
        } else {
            connectRequestFinish = true
        }
        return null
    }

    /**
     * Read without the lock; the volatile backing field makes writes from synchronized methods
     * visible here.
     */
    val isConnectRequestFinish: Boolean
        get() = connectRequestFinish

    @Synchronized
    fun addHotspotResultCallback(hotspotResultCallback: HotspotResultCallback?) {
        // Null callbacks are ignored and are not logged.
        if (hotspotResultCallback != null) {
            if (hotspotResultCallbackQueue != null) {
                hotspotResultCallbackQueue!!.add(hotspotResultCallback)
            }
            Log.d(
                "WifiRpc",
                "=======加入队列========size:" + (if (hotspotResultCallbackQueue == null) "null" else hotspotResultCallbackQueue!!.size) + "  thread.id:" + Thread.currentThread().id
            )
        }
    }

    @Synchronized
    fun pollHotspotResultCallback(): HotspotResultCallback? {
        // Returns null when the queue is empty rather than throwing.
        if (hotspotResultCallbackQueue != null && (hotspotResultCallbackQueue == null || hotspotResultCallbackQueue!!.size != 0)) {
            return if (hotspotResultCallbackQueue == null) null else hotspotResultCallbackQueue!!.poll()
        } else {
            return null
        }
    }

    /**
     * Sets the scanning flag before the request and returns the platform's answer on whether the
     * scan was started; any earlier timeout is cancelled so only the latest scan is timed.
     */
    fun startScan(): Boolean {
        isScanning = true
        val scanResult = wifiManager.startScan()
        Log.d(TAG, "=================开始扫描=======================$scanResult")
        //超时监测：15秒后不出结果则清空队列，避免后面等待的回调拿到的是之前的结果
        removeAllWifiListHandlerMessage()
        if (handler != null) {
            handler!!.sendEmptyMessageDelayed(
                WIFI_LIST_CALLBACK_TIME_OUT,
                15L * 1000L
            )
        }
        return scanResult
    }

    fun connectHotspot(ssid: String, password: String) {
        connectHotspotHighVersion(ssid, password)
    }

    /**
     * Uses a WPA2 passphrase only, so the ssid/password pair must describe a WPA2 network.
     */
    private fun connectHotspotHighVersion(ssid: String, password: String) {
        Log.d(TAG, "======connectHotspotHighVersion: ====高版本获取网络======")
        val wiFiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()
        // Asks for a trusted, unrestricted Wi-Fi network that matches the specifier.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .setNetworkSpecifier(wiFiNetworkSpecifier)
            .build()
        if (hasRegisterNetwork) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        connectivityManager.requestNetwork(networkRequest, networkCallback)
        hasRegisterNetwork = true
    }

    /**
     * Unregisters the receiver and the network callback, drops pending timeouts, then stops the
     * handler thread.
     */
    fun disposeAll() {
        if (hotspotBroadcastReceiver != null) {
            val context = contextWeak.get()
            context?.unregisterReceiver(hotspotBroadcastReceiver)
        }
        if (hasRegisterNetwork) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            // Reset so that a later connect on this instance does not unregister a callback that
            // is no longer registered.
            hasRegisterNetwork = false
        }
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
        handlerThread?.quitSafely()
        // The receiver is gone, so the next getInstance builds an instance that registers it again.
        hotspotUtil = null
    }

    fun removeAllWifiListHandlerMessage() {
        if (handler != null) {
            handler!!.removeMessages(WIFI_LIST_CALLBACK_TIME_OUT)
        }
    }

    /**
     * Synchronized with the add and poll methods so a timeout clear cannot interleave with the
     * receiver taking a callback.
     */
    @Synchronized
    private fun clearWifiListQueue() {
        if (hotspotResultCallbackQueue != null) {
            hotspotResultCallbackQueue!!.clear()
        }
    }

    companion object {
        private const val TAG = "HotspotUtil"
        /**
         * what codes for the two timeout messages handled in initHandler.
         */
        const val WIFI_LIST_CALLBACK_TIME_OUT = 1
        const val WIFI_CONNECT_CALLBACK_TIME_OUT = 2
        const val CONNECT_SUCCESS: Int = -1
        const val CONNECT_FAILED = 0


        //==============单例============
        @Volatile
        private var hotspotUtil: HotspotUtil? = null
        /**
         * Double-checked locking on the volatile field; only the context from the first call is
         * kept, and later contexts are ignored until disposeAll clears the instance.
         */
        fun getInstance(context: Context): HotspotUtil {
            if (hotspotUtil == null) {
                synchronized(this) {
                    if (hotspotUtil == null) {
                        hotspotUtil = HotspotUtil(context)
                    }
                }
            }
            return hotspotUtil!!
        }
    }
}
