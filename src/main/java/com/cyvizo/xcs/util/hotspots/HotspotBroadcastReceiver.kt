/*
 * Turns Wi-Fi scan-result broadcasts into a JSON list of hotspots and passes that list to every
 * waiting callback. The owner must supply a WifiUtilsListener before broadcasts arrive. On each
 * scan result the receiver first cancels the owner's scan timeout through hasReceiveWifiList. It
 * then builds the deduplicated list, drains the listener's callback queue, and finally clears the
 * scanning flag.
 */
package com.cyvizo.xcs.util.hotspots

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.google.gson.Gson
import com.cyvizo.xcs.logging.XCSLog

class HotspotBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "HotspotBroadcastReceiver"
        private val gson = Gson()
    }

    interface WifiUtilsListener {
        fun startWifiScan(): Boolean
        fun pollHotspotResultCallback(): HotspotUtil.HotspotResultCallback?
        fun setScanning(state: Boolean)
        fun hasReceiveWifiList()
    }

    private var wifiUtilsListener: WifiUtilsListener? = null

    fun setWifiUtilsListener(wifiUtilsListener: WifiUtilsListener) {
        this.wifiUtilsListener = wifiUtilsListener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Any other action, and any broadcast that arrives before setWifiUtilsListener, is
        // ignored.
        if (intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION && wifiUtilsListener != null) {
            wifiUtilsListener?.hasReceiveWifiList()
            val scanResults = wifiManager.scanResults
            val hotspotList: List<HotspotInfo> = handleScanResults(scanResults)
            val listResultStr = gson.toJson(hotspotList)
            XCSLog.d(TAG, "HotspotBroadcastReceiver onReceive  $listResultStr")
            // Each polled callback gets the same JSON string. The loop stops only when
            // pollHotspotResultCallback returns null, so a callback queued before the queue runs
            // empty is also served.
            do {
                val hotspotResultCallback = wifiUtilsListener!!.pollHotspotResultCallback()
                hotspotResultCallback?.onResult(listResultStr)
            }while (hotspotResultCallback != null)
            XCSLog.d(TAG, "=================扫描结束=======================")
            wifiUtilsListener?.setScanning(false)
        }
    }

    /**
     * Keeps the first result for each trimmed SSID and drops blank SSIDs. For example, " Home"
     * followed by "Home" yields one entry, which keeps the untrimmed spelling " Home".
     */
    private fun handleScanResults(scanResults: List<ScanResult>): List<HotspotInfo> {
        val wifiList = mutableListOf<HotspotInfo>()
        val nameList = hashSetOf<String>()
        scanResults.forEach { scanResult ->
            if (scanResult.SSID.trim { it <= ' ' } !in nameList && scanResult.SSID.trim { it <= ' ' } != "") {
                val wifiInfo = HotspotInfo(scanResult.SSID, isEncrypted(scanResult), scanResult.level)
                wifiList.add(wifiInfo)
                nameList.add(scanResult.SSID.trim { it <= ' ' })
            }
        }
        return wifiList
    }

    /**
     * Gives true when capabilities contains any of the listed key schemes: "[WPA2-PSK-CCMP][ESS]"
     * gives true and "[ESS]" gives false. Null capabilities count as open.
     */
    private fun isEncrypted(scanResult: ScanResult): Boolean {
        val capabilities = scanResult.capabilities ?:return false
        return capabilities.contains("PSK") || capabilities.contains("WEP") || capabilities.contains("EAP") ||capabilities.contains("OWE") || capabilities.contains("SAE")
    }
}
