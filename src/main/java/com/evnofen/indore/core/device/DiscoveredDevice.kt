package com.evnofen.indore.core.device

/** A BLE peripheral seen during the current scan. */
data class DiscoveredDevice(
    val address: String,
    val name: String,
    val deviceType: DeviceType,
    val rssi: Int,
) {
    /** 1–4 signal bars for settings display. */
    val signalBars: Int
        get() = when {
            // Thresholds in dBm, checked strongest first: -60 gives 4 bars and -86 gives 1.
            rssi >= -60 -> 4
            rssi >= -75 -> 3
            rssi >= -85 -> 2
            else -> 1
        }
}
