/*
 * Small network checks. The two connectivity checks look only at the active network's capabilities
 * and answer false when there is none, and the address lookup walks the system's interfaces
 * itself.
 */
package com.cyvizo.xlink.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object NetUtil {

    /**
     * Whether the active network goes over Wi-Fi.
     */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities known for it, counts as not connected.
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Whether there is an active network that reaches the internet.
     */
    @JvmStatic
    fun isNetConnection(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        // NET_CAPABILITY_INTERNET means the network is meant to reach the internet, not that this
        // was verified.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The first non-loopback IPv4 address of an interface that is up, else the loopback address.
     */
    @JvmStatic
    fun getLocalIPAddress(): InetAddress {
        // Interfaces and addresses are taken in the order the system lists them, so with several
        // interfaces up, the first listed one wins.
        NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { networkInterface ->
            if (!networkInterface.isUp) return@forEach
            networkInterface.inetAddresses.toList().forEach { address ->
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    return address
                }
            }
        }
        // Also the answer when the interface list is null or no interface that is up has an IPv4
        // address.
        return InetAddress.getLoopbackAddress()
    }
}
