/*
 * Turns the system scan-results broadcast into a deduplicated HotspotInfo list, serialises it to
 * JSON and pushes it to the callbacks supplied by a HotspotScanListener. It then clears the
 * listener's scanning flag.
 */
package com.cyvizo.mbservice.wifi.hotspots

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.util.Log
import com.google.gson.Gson

class HotspotBroadcastReceiver : BroadcastReceiver() {

    /**
     * Until a listener is set, received broadcasts are ignored.
     */
    private var scanListener: HotspotScanListener? = null

    fun setScanListener(scanListener: HotspotScanListener) {
        this.scanListener = scanListener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == intent.action) {
            if (scanListener != null) {
                scanListener!!.hasReceiveWifiList()
                val scanResults = wifiManager.scanResults
                val hotspots = handleScanResults(scanResults)
                val result = gson.toJson(hotspots)
                Log.d(TAG, "HotspotBroadcastReceiver onReceive  $result")
                // The same JSON goes to each callback the listener returns, repeating until it
                // returns null.
                do {
                    val hotSpotResultCallback = scanListener!!.hotSpotResultCallback
                    hotSpotResultCallback?.onResult(result)
                } while (hotSpotResultCallback != null)
                Log.d(TAG, "=================扫描结束=======================")
                scanListener?.setScanning(false)
            }
        }
    }

    private fun handleScanResults(results: List<ScanResult>): List<HotspotInfo> {
        val hotspotInfoList: MutableList<HotspotInfo> = ArrayList()
        val existSsidSet = HashSet<String>()
        for (result in results) {
            // The trimmed SSID is the dedupe key, so the first result per name wins and blank
            // names are dropped, but the untrimmed SSID is stored: " Home" then "Home" yields one
            // entry " Home".
            val ssid = result.SSID.trim { it <= ' ' }
            if (!existSsidSet.contains(ssid) && ssid.isNotEmpty()) {
                hotspotInfoList.add(
                    HotspotInfo(
                        result.SSID,
                        isEncrypted(result),
                        result.level
                    )
                )
                existSsidSet.add(ssid)
            }
        }
        return hotspotInfoList
    }

    companion object {
        private val gson = Gson()
        private const val TAG = "HotspotBroadcastReceiver"
    }

    interface HotspotScanListener {
        fun startWifiScan(): Boolean
        fun hasReceiveWifiList()
        val hotSpotResultCallback: HotspotUtil.HotspotResultCallback?
        fun setScanning(state: Boolean)
    }

    /**
     * True when capabilities names any listed scheme; an "[ESS]"-only network or null capabilities
     * gives false.
     */
    private fun isEncrypted(scanResult: ScanResult): Boolean {
        return scanResult.capabilities?.let {
            it.contains("PSK")
                    || it.contains("WEP")
                    || it.contains("EAP")
                    || it.contains("OWE")
                    || it.contains("SAE")
        } ?: false
    }
}
