/*
 * Tracks Wi-Fi and battery state for the hosting activity and pushes it as "systemInfo" MBEvents
 * to MBResponseDelegate listeners. A single instance, made by initialize and found through get,
 * holds the activity weakly. The companion's last-known Wi-Fi, signal, battery and charging values
 * are shared: the broadcast receivers and a five-second main-thread poller both rewrite them, and
 * each event they send combines the newest of both halves. enableSystemInfoCheck(true) registers
 * the receivers and starts polling only if fine location is granted; otherwise it requests
 * permission. destroy stops both loops before clearing the instance.
 */
package com.cyvizo.xcs.ad

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.logging.XCSLog
import java.lang.ref.WeakReference

/**
 * The activity is held only weakly, so every method that dereferences it with !! needs the
 * activity to still exist. isMultiWebView is only written to the log, in sendEvent.
 */
class AdWifiUtil private constructor(
    private val activityRef: WeakReference<AppCompatActivity>,
    private val isMultiWebView: Boolean
) {
    companion object {
        private const val TAG = "AdWifiUtil"
        
        @Volatile
        private var instance: AdWifiUtil? = null
        /**
         * Last-known values shared by the receivers and the poller. batteryInfo keeps 0 percent
         * until the first poll or battery query replaces it.
         */
        private var signalLevel: SignalLevel = SignalLevel.DISCONNECTED
        private var wifiInfo: WiFiInfo = WiFiInfo("", SignalLevel.DISCONNECTED, 0)
        private var batteryInfo: BatteryInfo = BatteryInfo(0, false)


        fun initialize(activity: AppCompatActivity, isMultiWebView: Boolean): AdWifiUtil {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = AdWifiUtil(WeakReference(activity), isMultiWebView)
                    }
                }
            }
            return instance!!
        }

        /**
         * Stops polling and unregisters the receivers while the instance is still reachable. After
         * this, initialize builds a fresh instance.
         */
        fun destroy() {
            instance?.enableWifiCheck(false)
            instance?.enableSystemInfoCheck(false)
            instance = null
        }

        fun get(): AdWifiUtil? = instance

        /**
         * This is the request code passed to requestPermissions, so the activity's permission
         * result arrives with it.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1001
        /**
         * Only PowerConnectionReceiver sets this flag. getCurrentBatteryInfo reuses it instead of
         * reading the charge state itself.
         */
        private var isCharging:Boolean = false

        /**
         * Runs on the main thread because it is registered without a handler. Each branch rebuilds
         * wifiInfo and sends an event with the current batteryInfo.
         */
        class WifiBroadcastReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                XCSLog.d(TAG, "onReceive: action = $action")
                
                when (action) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        val state = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN
                        )
                        // Other states, such as enabling or unknown, are ignored. Disabling keeps
                        // the last SSID and RSSI but marks the signal as DISCONNECTED.
                        if (state == WifiManager.WIFI_STATE_DISABLED) {
                            XCSLog.d(TAG, "onReceive: WiFi已禁用")
                            signalLevel = SignalLevel.DISCONNECTED
                            wifiInfo = WiFiInfo(
                                wifiInfo.ssid,
                                signalLevel,
                                wifiInfo.rssi
                            )
                            val systemInfo = SystemInfo(wifiInfo, batteryInfo)
                            instance?.sendEvent(MBEvent("ad", "systemInfo", systemInfo))
                            instance?.enableWifiCheck!!
                        }
                    }
                    WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                        val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                        if (networkInfo != null && networkInfo.isConnected) {
                            XCSLog.d(TAG, "onReceive: WiFi已连接")
                            // On connect, the SSID and RSSI are queried again. instance!! requires
                            // initialize to have run and destroy not to have run since.
                            wifiInfo = instance!!.getCurrentWiFiInfo()
                            val systemInfo = SystemInfo(wifiInfo, batteryInfo)
                            instance?.sendEvent(MBEvent("ad", "systemInfo", systemInfo))
                            instance?.enableWifiCheck!!
                        } else {
                            // Any non-connected state, or a missing NetworkInfo extra, clears the
                            // SSID and zeroes the RSSI.
                            XCSLog.d(TAG, "onReceive: WiFi已断开")
                            signalLevel = SignalLevel.DISCONNECTED
                            wifiInfo = WiFiInfo("", signalLevel, 0)
                            val systemInfo = SystemInfo(wifiInfo, batteryInfo)
                            instance?.sendEvent(MBEvent("ad", "systemInfo", systemInfo))
                            instance?.enableWifiCheck!!
                        }
                    }
                }
            }
        }

        /**
         * Every battery broadcast recomputes only the charging flag and keeps the last polled
         * percentage. For example, status FULL counts as charging, while DISCHARGING, NOT_CHARGING
         * or a missing extra (-1) do not.
         */
        class PowerConnectionReceiver:BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                val action = intent.action

                val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                XCSLog.d(TAG, "onReceive PowerConnectionReceiver: status = $status, action = $action")
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                XCSLog.d(TAG, "onReceive: isCharging: $isCharging")
                batteryInfo = BatteryInfo(batteryInfo.percentage, isCharging)
                val systemInfo = SystemInfo(wifiInfo, batteryInfo)
                instance?.sendEvent(MBEvent("ad", "systemInfo", systemInfo))
            }
        }

    }
    /**
     * The int (0 to 3) is the value sent in events and shown in both text forms.
     */
    enum class SignalLevel(val description: Int) {
        DISCONNECTED(0),
        WEAK(1),
        MEDIUM(2),
        STRONG(3)
    }

    data class WiFiInfo(
        val ssid: String?,
        val signalLevel: SignalLevel,
        val rssi: Int
    ) {
        /**
         * Copied once at construction, so it always matches signalLevel's number.
         */
        val description: Int = signalLevel.description

        override fun toString(): String {
            return "WiFi: ${ssid ?: "未知"}, 信号: ${signalLevel.description} ($rssi dBm)"
        }
    }

    data class BatteryInfo(
        val percentage: Int,
        val isCharging: Boolean
    ) {
        override fun toString(): String {
            val chargingStatus = if (isCharging) "充电中" else "未充电"
            return "电量: ${percentage}% ($chargingStatus)"
        }
    }

    data class SystemInfo(
        val wifiInfo: WiFiInfo,
        val batteryInfo: BatteryInfo
    ) {
        /**
         * Multi-line text used only for the poller's debug log. A null SSID prints a placeholder.
         */
        val formattedInfo: String
            get() = """
                === 系统信息 ===
                WiFi名称: ${wifiInfo.ssid ?: "未连接"}
                信号强度: ${wifiInfo.signalLevel.description}
                信号值: ${wifiInfo.rssi} dBm
                电池电量: ${batteryInfo.percentage}%
                充电状态: ${if (batteryInfo.isCharging) "充电中" else "未充电"}
            """.trimIndent()
        
        override fun toString(): String = "$wifiInfo\n$batteryInfo"
    }

    /**
     * Bound to the main looper, so both runnables run on the UI thread, the same thread as the
     * receivers, and share the companion fields without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var enableWifiCheck = false
    private var wifiReceiver: BroadcastReceiver? = null
    private var powerReceiver: BroadcastReceiver? = null

    /**
     * Delay between runs of each self-rescheduling runnable.
     */
    private val checkInterval = 5000L // 5 seconds


    /**
     * Reposts itself after every run. Only removeCallbacks in enableWifiCheck(false) ends the
     * chain.
     */
    private val wifiCheckRunnable = object : Runnable {
        override fun run() {
            checkWifiConnection()
            handler.postDelayed(this, checkInterval)
        }
    }

    /**
     * Each tick refreshes both halves of the shared state, sends one event, then reposts itself,
     * so events arrive about every 5000 ms while enabled.
     */
    private val systemInfoRunnable = object : Runnable {
        override fun run() {
            wifiInfo = getCurrentWiFiInfo()
            batteryInfo = getCurrentBatteryInfo()
            val systemInfo = SystemInfo(wifiInfo, batteryInfo)
            XCSLog.d(TAG, "System Info: ${systemInfo.formattedInfo}")
            sendEvent(MBEvent("ad", "systemInfo", systemInfo))
            
            handler.postDelayed(this, checkInterval)
        }
    }

    /**
     * Only writes a log line, and only when the active network is connected and is not Wi-Fi.
     */
    private fun checkWifiConnection() {
        val connectivityManager = activityRef.get()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        
        if (networkInfo != null && networkInfo.isConnected && 
            networkInfo.type != ConnectivityManager.TYPE_WIFI) {
            XCSLog.d(TAG, "Connected to mobile data, delegate: ${delegate}")
        }
    }
    private var  delegate : MBResponseDelegate? =null
    /**
     * In debug builds only the activity itself can receive the event. Otherwise every fragment
     * currently in its support fragment manager that implements MBResponseDelegate gets it. With
     * no such receiver, the event is dropped without notice.
     */
    fun sendEvent(event: MBEvent) {
        XCSLog.d(TAG, "sendEvent: isMultiWebView: $isMultiWebView, event: $event")
        if (XCSContext.isDebug) {
            val activity = activityRef.get()
            if (activity is MBResponseDelegate) {
                activity.send(event)
            }
        } else {
            activityRef.get()!!.supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is MBResponseDelegate) {
                    fragment.send(event)
                }
            }
        }

    }

    fun enableWifiCheck(enable: Boolean) {
        XCSLog.d(TAG, "enableWifiCheck: $enable")
        enableWifiCheck = enable
        if (enable) {
            // Removing before posting keeps repeated enables from starting a second chain that
            // would double the check rate.
            handler.removeCallbacks(wifiCheckRunnable)
            handler.post(wifiCheckRunnable)
        } else {
            handler.removeCallbacks(wifiCheckRunnable)
        }
    }

    fun enableSystemInfoCheck(enable: Boolean) {
        XCSLog.d(TAG, "enableSystemInfoCheck: $enable")
        if (enable) {
            // 注册WiFi广播接收器

            val intentFilter  = IntentFilter().apply {
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            }
            // Receivers are registered once on the activity's context and unregistered when the check is disabled.
            if (wifiReceiver == null) {
                // The null checks make repeated enables register each receiver only once.
                wifiReceiver = WifiBroadcastReceiver()
                activityRef.get()!!.registerReceiver(wifiReceiver, intentFilter)
            }

            // 注册电池广播接收器
            IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                if (powerReceiver == null) {
                    powerReceiver = PowerConnectionReceiver()
                    activityRef.get()!!.registerReceiver(powerReceiver, ifilter)
                }
            }
            // 检查权限
            if (ContextCompat.checkSelfPermission(
                    activityRef.get()!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Remove-then-post, as in enableWifiCheck. If permission was missing, nothing
                // polls until this method is called again after the grant.
                handler.removeCallbacks(systemInfoRunnable)
                handler.post(systemInfoRunnable)
            } else {
                // 请求权限
                ActivityCompat.requestPermissions(
                    activityRef.get()!!,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    LOCATION_PERMISSION_REQUEST_CODE
                )
            }
        } else {
            // Polling stops first. Nulling the receivers lets a later enable register them again.
            handler.removeCallbacks(systemInfoRunnable)
            wifiReceiver?.let { activityRef.get()?.unregisterReceiver(it) }
            wifiReceiver = null
            powerReceiver?.let { activityRef.get()?.unregisterReceiver(it) }
            powerReceiver = null
        }
    }

    /**
     * True only when the active network is connected and its type is Wi-Fi.
     */
    private fun isWiFiConnected(): Boolean {
        val connectivityManager = activityRef.get()!!
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected && 
               networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last battery
     * intent without subscribing.
     */
    fun getCurrentBatteryInfo(): BatteryInfo {
        // 获取电池广播
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
            activityRef.get()!!.registerReceiver(null, ifilter)
        }
        
        // 如果无法获取电池信息，返回默认值
        if (batteryStatus == null) {
            // Without a battery intent, the percentage is reported as 0 while the charging flag is
            // kept.
            return BatteryInfo(0, isCharging)
        }
        
        // 获取电池电量
        val level: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Scales the level to a percentage. For example, level 180 with scale 200 gives 180 /
        // 200.0 * 100 = 90.
        val batteryPct = (level / scale.toFloat() * 100).toInt()
        
        return BatteryInfo(batteryPct, isCharging)

    }

    fun getCurrentWiFiInfo(): WiFiInfo {
        val wifiManager = activityRef.get()!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectionInfo = wifiManager.connectionInfo
        
        if (connectionInfo == null) {

            // With no connection info, the last shared signal level is reused with an empty SSID
            // and zero RSSI.
            return WiFiInfo("", AdWifiUtil.signalLevel, 0)
        }

        val ssid = getCleanSSID(connectionInfo.ssid)
        val rssi = connectionInfo.rssi
        // Side effect: this updates the shared signal level that later disable events reuse.
        AdWifiUtil.signalLevel = calculateSignalLevel(rssi)
        return WiFiInfo(ssid, AdWifiUtil.signalLevel, rssi)
    }

    private fun getCleanSSID(ssid: String?): String {
        // The platform's placeholder values for an unavailable SSID are all reported as "Not
        // connected".
        if (ssid == null || ssid == "<unknown ssid>" || ssid == "0x") {
            return "Not connected"
        }
        // Strips the surrounding quotes that Android adds to UTF-8 SSIDs. For example, "\"Lab\""
        // becomes Lab.
        return if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid.substring(1, ssid.length - 1)
        } else ssid
    }

    /**
     * Thresholds are checked from strongest down. For example, -50 is STRONG, -60 is MEDIUM, -85
     * is WEAK and -95 is DISCONNECTED.
     */
    private fun calculateSignalLevel(rssi: Int): SignalLevel {
        return when {
            rssi >= -50 -> SignalLevel.STRONG
            rssi >= -70 -> SignalLevel.MEDIUM
            rssi >= -90 -> SignalLevel.WEAK
            else -> SignalLevel.DISCONNECTED
        }
    }
}
