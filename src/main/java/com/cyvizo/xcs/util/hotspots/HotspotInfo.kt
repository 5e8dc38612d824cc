package com.cyvizo.xcs.util.hotspots

/**
 * Serialized by Gson with these property names. signalStrength is ScanResult.level.
 */
data class HotspotInfo(
    val ssid: String,
    val hasPassword: Boolean,
    val signalStrength: Int
)
