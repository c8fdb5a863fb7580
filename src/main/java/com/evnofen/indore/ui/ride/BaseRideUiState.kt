package com.evnofen.indore.ui.ride

import com.evnofen.indore.core.device.ConnectionState

/**
 * Flattened ride state for the dashboard's controls panel, collected into
 * one object so the screen can render from a single value.
 */
data class BaseRideUiState(
    val useHRMode: Boolean,
    val useAbsoluteTarget: Boolean,
    /** Selected power zone. */
    val powerZone: Int,
    val absoluteWatts: Int,
    /** Selected HR zone. */
    val hrZone: Int,
    val absoluteBpm: Int,
    /** Whether an HR source is available. */
    val hasHrSource: Boolean,
    /** Whether the HR **strap specifically** is connected. */
    val hrStrapConnected: Boolean,
    /** Rider's FTHR (bpm). Null when unset. */
    val fthr: Int?,
    val trainer: ConnectionState,
    val powerMeter: ConnectionState,
    val heartRate: ConnectionState,
)
