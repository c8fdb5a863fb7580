package com.evnofen.indore.ui.ride

import com.evnofen.indore.core.model.RideZone
import com.evnofen.indore.ui.components.IntervalGraphData

/** UI-ready numbers and flags for one frame of the ride screen. */
data class RideScreenState(
    val elapsedSeconds: Int,
    val intervalLabel: String?,
    val intervalRemainingSeconds: Int?,
    val intervalKilojoules: Int?,
    val intervalCountsUp: Boolean,
    val nextText: String?,
    val showIntervalCard: Boolean,
    val smoothedPowerWatts: Int?,
    val targetWatts: Int?,
    val isHrMode: Boolean,
    val heartRate: Int?,
    val hrNoSignal: Boolean,
    val hrZonePct: Double?,
    val energyKilojoules: Int?,
    val cadenceRpm: Int?,
    val showSkip: Boolean,
    val showHrResistance: Boolean,
    val showWattsAdjust: Boolean,
    val sceneZone: RideZone?,
    val graph: IntervalGraphData,
)
