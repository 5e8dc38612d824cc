package com.cyvizo.mbservice.wifi.hotspots

/**
 * One queued Wi-Fi connect: the hotspot's SSID and WPA2 passphrase, and who hears the result.
 */
data class HotspotConnectRequest(
    val ssid: String,
    val passphrase: String,
    val hotspotConnectCallback: HotspotUtil.HotspotConnectCallback
)
