/*
 * Reads Wi-Fi and network state from the platform WifiManager and ConnectivityManager services and
 * returns it as plain values. SSID lookup goes through getWifiName, which tries the live
 * connection info first and falls back to the saved network configurations. The callback variant
 * only does that lookup when Wi-Fi is enabled and location permission is granted. Signal readings
 * turn RSSI into a 0–4 level, either alone or inside a map with SSID and frequency. The
 * connectivity checks combine the active network's transport capabilities with Wi-Fi connection
 * info into a NetworkConnectionStatus; the object keeps no state, so its methods can be called in
 * any order.
 */
package com.cyvizo.xcs.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xlink.core.util.PermissionUtil
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

object WiFiUtil {
    /**
     * When Wi-Fi is off the callback receives an empty string, once.
     */
    fun getConnectWifiSsidWithPermission(act: FragmentActivity, callback: (String) -> Unit) {
        // The enabled check runs on the calling thread; when it fails, the callback fires right
        // there, synchronously, not on the UI thread.
        if (!checkWifiIsEnable(act)) {
            callback("")
            return
        }
        // The permission check and SSID read are posted to the UI thread, so the callback runs
        // there, possibly after this method has returned.
        act.runOnUiThread {
            if (PermissionUtil.isLocationPermission(act)) {
                callback(getWifiName(act))
            } else {
                // Without location permission the SSID is never read, so callers get the same
                // empty string as for Wi-Fi off and cannot tell the two cases apart.
                callback("")
            }
        }
    }

    /**
     * Returns the SSID without quotes, or an empty string when both lookups report an unknown
     * SSID. The test is a case-insensitive substring match, so a placeholder such as "<unknown
     * ssid>" from connection info triggers the fallback to configured networks.
     */
    fun getWifiName(act: FragmentActivity): String {
        var ssid = getConnectWifiSsid(act)
        if (ssid.lowercase().contains("unknown ssid")) {
            ssid = getConnectWifiSsidFromConfiguredNetworks(act)
        }
        // Checked again because the configured-network fallback keeps the connection-info value
        // when no saved network matches the current networkId.
        if (ssid.lowercase().contains("unknown ssid")) {
            return ""
        }
        return ssid
    }

    /**
     * 读取当前连接WiFi的SSID（去掉引号）
     */
    @SuppressLint("MissingPermission")
    fun getConnectWifiSsid(context: Context): String {
        val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiMgr.connectionInfo
        var ssid = wifiInfo.ssid
        if (!TextUtils.isEmpty(ssid)) {
            // replace is global, so besides the surrounding quotes the platform adds, any quote
            // inside the name is removed too.
            ssid = ssid.replace("\"", "")
        }
        return ssid
    }

    /**
     * 通过已保存的网络配置查找当前连接WiFi的SSID
     */
    @SuppressLint("MissingPermission")
    fun getConnectWifiSsidFromConfiguredNetworks(context: Context): String {
        val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiMgr.connectionInfo
        var ssid = wifiInfo.ssid
        // networkId links the live connection to its saved configuration.
        val netId = wifiInfo.networkId
        val configurations = wifiMgr.configuredNetworks
        // Every configuration is scanned without stopping early, so the last one with a matching
        // id wins; with no match, the connection-info SSID is kept.
        for (config in configurations) {
            if (config.networkId == netId) {
                ssid = config.SSID
            }
        }
        return ssid.replace("\"", "")
    }

    fun openWiFiSettings(act: Activity) {
        // Launches the system Wi-Fi settings screen through its action string; startActivity
        // throws ActivityNotFoundException if nothing handles that action.
        val intent = Intent("android.settings.WIFI_SETTINGS")
        act.startActivity(intent)
    }

    fun checkWifiIsEnable(act: Activity): Boolean {
        val wifiMgr = act.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Reports whether the radio is on, not whether a network is joined; the other checks add a
        // networkId test for that.
        return wifiMgr.isWifiEnabled
    }

    /**
     * getNetworkInterfaces can throw SocketException, which is passed on to the caller.
     */
    @Throws(SocketException::class)
    fun checkVpnOpen(): Boolean {
        val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        // Only interface names are compared, against tun0 and ppp0, and the first match returns
        // true; whether the interface is up is not checked.
        for (iface in ifaces) {
            //tun0 vpn
            if (iface.name.equals("tun0") || iface.name.equals("ppp0")) {
                return true
            }
        }
        return false
    }

    /**
     * 获取当前WiFi信号强度
     * @param context 上下文
     * @return 信号强度等级 (0-4)，其中：
     *         - 0: 无信号或很弱
     *         - 1: 弱信号
     *         - 2: 中等信号
     *         - 3: 良好信号
     *         - 4: 强信号
     *         - -1: 未连接WiFi或无法获取信号强度
     */
    fun getWifiSignalLevel(context: Context): Int {
        // Returns -1 when Wi-Fi is off, not connected or any exception occurs; otherwise it
        // returns calculateSignalLevel's bucket out of 5 levels. For example, an RSSI of -50 dBm
        // gives the top level 4 and -100 dBm gives level 0.
        return try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // 检查WiFi是否启用
            if (!wifiManager.isWifiEnabled) {
                return -1
            }

            val wifiInfo = wifiManager.connectionInfo

            // 检查WiFi是否已连接
            if (wifiInfo.networkId == -1) {
                // A networkId of -1 means the connection info names no network, so its RSSI is not
                // used.
                return -1
            }

            // 获取信号强度 (RSSI)
            val rssi = wifiInfo.rssi

            // 将RSSI转换为0-4的等级
            WifiManager.calculateSignalLevel(rssi, 5)

        } catch (e: Exception) {
            // 异常情况下返回-1表示无法获取信号强度
            -1
        }
    }

    /**
     * 获取WiFi详细信息
     * @param context 上下文
     * @return Map包含WiFi相关信息：
     *         - connected: Boolean 是否已连接
     *         - rssi: Int 原始RSSI值
     *         - level: Int 信号等级 (0-4)
     *         - ssid: String WiFi名称
     *         - frequency: Int 频率
     */
    fun getWifiSignalInfo(context: Context): Map<String, Any> {
        // Every path fills connected, rssi, level and ssid, so those keys can be read without null
        // checks; frequency, networkId and macAddress are present only when connected, and error
        // only after an exception.
        val result = mutableMapOf<String, Any>()

        try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // 检查WiFi是否启用
            if (!wifiManager.isWifiEnabled) {
                result["connected"] = false
                result["rssi"] = 0
                result["level"] = -1
                result["ssid"] = ""
                return result
            }

            val wifiInfo = wifiManager.connectionInfo

            // 检查WiFi是否已连接
            if (wifiInfo.networkId == -1) {
                result["connected"] = false
                result["rssi"] = 0
                result["level"] = -1
                result["ssid"] = ""
                return result
            }

            val rssi = wifiInfo.rssi
            val level = WifiManager.calculateSignalLevel(rssi, 5)

            result["connected"] = true
            result["rssi"] = rssi
            result["level"] = level
            // Quotes are stripped as in getConnectWifiSsid, and a null SSID becomes an empty
            // string.
            result["ssid"] = wifiInfo.ssid?.replace("\"", "") ?: ""
            result["frequency"] = wifiInfo.frequency
            result["networkId"] = wifiInfo.networkId

            // 获取MAC地址
            result["macAddress"] = wifiInfo.macAddress ?: ""

        } catch (e: Exception) {
            // 异常情况下返回默认值
            result["connected"] = false
            result["rssi"] = 0
            result["level"] = -1
            result["ssid"] = ""
            result["error"] = e.message ?: "Unknown error"
        }

        return result
    }

    /**
     * Builds the status from separate capability lookups plus Wi-Fi connection info, printing them
     * first. hasAnyConnection counts only Wi-Fi or cellular, so an ethernet- or VPN-only network
     * gives false even though networkType names it.
     */
    fun checkInternetConnectReachable(act: Activity): NetworkConnectionStatus {
        val appContext = act.applicationContext
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // 检查WiFi连接
        val isWifiConnected = checkWifiConnection(appContext)

        // 检查移动数据连接
        val isMobileDataConnected = checkMobileDataConnection(connectivityManager)

        // 获取当前网络类型
        val networkType = getCurrentNetworkType(connectivityManager)

        // 添加调试信息
        debugNetworkInfo(appContext, connectivityManager, isWifiConnected, isMobileDataConnected, networkType)

        return NetworkConnectionStatus(
            isWifiConnected = isWifiConnected,
            isMobileDataConnected = isMobileDataConnected,
            networkType = networkType,
            hasAnyConnection = isWifiConnected || isMobileDataConnected
        )
    }

    /**
     * Prints to standard output rather than a logger and catches its own exceptions, so a failure
     * here cannot change the returned status.
     */
    private fun debugNetworkInfo(context: Context, connectivityManager: ConnectivityManager, isWifiConnected: Boolean, isMobileDataConnected: Boolean, networkType: String) {
        try {
            val wifiMgr = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiMgr.connectionInfo

            println("=== 网络调试信息 ===")
            println("WiFi启用状态: ${wifiMgr.isWifiEnabled}")
            println("WiFi连接状态: $isWifiConnected")
            println("移动数据连接状态: $isMobileDataConnected")
            println("网络类型: $networkType")
            println("WiFi NetworkId: ${wifiInfo?.networkId}")
            println("WiFi SSID: ${wifiInfo?.ssid}")
            println("WiFi BSSID: ${wifiInfo?.bssid}")
            println("WiFi MAC: ${wifiInfo?.macAddress}")

            val activeNetwork = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            println("Active Network: $activeNetwork")
            println("Network Capabilities: $networkCapabilities")
            println("Has WiFi Transport: ${networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}")
            println("Has Cellular Transport: ${networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}")
            println("==================")
        } catch (e: Exception) {
            println("调试网络信息时出错: ${e.message}")
        }
    }

    private fun checkWifiConnection(context: Context): Boolean {
        return try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // 首先检查WiFi是否启用
            val wifiEnabled = wifiManager.isWifiEnabled
            if (!wifiEnabled) {
                return false
            }

            // 使用NetworkCapabilities检查WiFi连接
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // A Wi-Fi transport on the active network is enough; when the active network is
            // cellular or missing, the code falls through to the connection info.
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                return true
            }

            // 备用方法：检查WiFi连接信息
            val wifiInfo = wifiManager.connectionInfo
            // The fallback counts Wi-Fi as connected only when the networkId is not -1 and the
            // SSID is non-empty and does not contain "unknown" in any case, so Wi-Fi that is
            // joined but not the active network still reads as connected.
            val networkId = wifiInfo?.networkId ?: -1
            val ssid = wifiInfo?.ssid ?: ""

            // 检查是否真的连接到WiFi网络（networkId != -1 且 SSID不为空）
            networkId != -1 && !TextUtils.isEmpty(ssid) && !ssid.contains("unknown", ignoreCase = true)

        } catch (e: Exception) {
            // Any platform exception reads as not connected.
            false
        }
    }

    private fun checkMobileDataConnection(connectivityManager: ConnectivityManager): Boolean {
        return try {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Only the active network is checked, so a cellular link kept up behind an active
            // Wi-Fi network reports false.
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        } catch (e: Exception) {
            false
        }
    }

    private fun getCurrentNetworkType(connectivityManager: ConnectivityManager): String {
        return try {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            // Branch order sets priority: a network reporting both Wi-Fi and VPN transports is
            // named wifi, and null capabilities fall through to unknown.
            when {
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "mobile"
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
                else -> "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    // 简化版方法（仅检查基本连接）
    fun checkInternetConnectReachableSimple(act: Activity): NetworkConnectionStatus {
        // Derives every field from one capability read of the active network and never consults
        // WifiManager, so Wi-Fi that is joined but not active reads as false here.
        val appContext = act.applicationContext
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var isWifiConnected = false
        var isMobileDataConnected = false
        var networkType = "unknown"
        try {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            isWifiConnected = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            isMobileDataConnected = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            networkType = when {
                isWifiConnected -> "wifi"
                isMobileDataConnected -> "mobile"
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
                else -> "unknown"
            }
        } catch (e: Exception) {
            // After an exception the defaults stay in place: both flags are false and the type is
            // unknown, so the result reports no connection.
            println("简化网络检测出错: ${e.message}")
        }

        return NetworkConnectionStatus(
            isWifiConnected = isWifiConnected,
            isMobileDataConnected = isMobileDataConnected,
            networkType = networkType,
            hasAnyConnection = isWifiConnected || isMobileDataConnected
        )
    }

    /**
     * hasAnyConnection is not computed here; both builders pass in the OR of the two flags.
     */
    data class NetworkConnectionStatus(
        val isWifiConnected: Boolean,
        val isMobileDataConnected: Boolean,
        val networkType: String,
        val hasAnyConnection: Boolean
    ) {
        /**
         * Wi-Fi wins when both flags are true, and every other case, ethernet included, gives the
         * no-connection text.
         */
        fun getStatusDescription(): String {
            return when {
                isWifiConnected -> "WiFi已连接"
                isMobileDataConnected -> "移动数据已连接"
                else -> "无网络连接"
            }
        }
    }
}
