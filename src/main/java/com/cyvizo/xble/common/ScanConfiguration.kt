package com.cyvizo.xble.common

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

/**
 * The defaults are built fresh for each configuration unless the caller supplies its own.
 */
class ScanConfiguration(
    val callback: ScanCallback,
    val filters: List<ScanFilter> = defaultScanFilters(),
    val scanSettings: ScanSettings = defaultScanSettings()
) {

    companion object {
        fun defaultScanFilters(): List<ScanFilter> {
            // One empty filter matches every advertising device.
            return listOf(
                ScanFilter.Builder().build()
            )
        }

        fun defaultScanSettings(): ScanSettings {
            // Low latency reports fastest but draws the most power while scanning.
            return ScanSettings.Builder().apply {
                // Set scan callback type
                setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                // Set scan mode for Bluetooth LE scan
                setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                // Set for how many advertisements to report scan result
                setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            }.build()
        }
    }
}
