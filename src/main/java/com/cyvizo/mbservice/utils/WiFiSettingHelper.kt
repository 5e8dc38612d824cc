/*
 * Wi-Fi and VPN checks used by the services, plus opening the system Wi-Fi settings screen.
 * getConnectedWifiInfo calls isWifiConnected first, so it returns null whenever the active network
 * is not Wi-Fi, before it reads WifiManager at all.
 */
package com.cyvizo.mbservice.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections

object WiFiSettingHelper {

    fun openWiFiSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    fun checkWifiEnable(activity: Activity): Boolean {
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Tells only whether the Wi-Fi radio is on, not whether it has joined a network;
        // isWifiConnected answers that.
        return wifiManager.isWifiEnabled
    }

    /**
     * Whether the active network goes over Wi-Fi.
     */
    fun isWifiConnected(activity: Activity): Boolean {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Null capabilities, as when there is no usable active network, make the ?. chain give
        // false.
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * The connected Wi-Fi's SSID (without the quotes Android adds) and signal level, or null when
     * Wi-Fi is not connected.
     */
    @Suppress("DEPRECATION")
    fun getConnectedWifiInfo(activity: Activity): Map<String, Any>? {
        if (!isWifiConnected(activity)) return null
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo ?: return null
        // Android wraps the SSID in quotes, so "Home" becomes Home; signalStrength is the RSSI in
        // dBm.
        return mapOf(
            "ssid" to (wifiInfo.ssid ?: "").replace("\"", ""),
            "signalStrength" to wifiInfo.rssi
        )
    }

    /**
     * A tun0 or ppp0 interface means a VPN is on.
     */
    fun checkVpnEnable(): Boolean {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (networkInterface in interfaces) {
            // Only these two interface names count as a VPN; any other tunnel name gives false.
            if (networkInterface.name == "tun0" || networkInterface.name == "ppp0") {
                return true
            }
        }
        return false
    }
}
