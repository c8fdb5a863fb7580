/*
 * Holds one immutable snapshot of the values a ride engine publishes; every field has a default,
 * so RideEngineState() is an idle snapshot with zero elapsed time and no interval, target or
 * countdown.
 */
package com.evnofen.indore.core.engine

import com.evnofen.indore.core.model.Interval

/**
 * Being a data class, a changed snapshot can be made with copy(), and a StateFlow does not re-emit
 * a value equal to its current one.
 */
data class RideEngineState(
    val liveRideElapsed: Double = 0.0,
    val isRunning: Boolean = false,
    val currentInterval: Interval? = null,
    val currentIntervalIndex: Int = 0,
    val intervalElapsed: Double = 0.0,
    val intervalRemaining: Double? = null,
    val targetPowerPct: Double? = null,
    val targetPowerWatts: Int? = null,
    val manualPowerOffsetWatts: Int = 0,
    val countdownSeconds: Int? = null,
    val intervalKilojoules: Double? = null,
    val currentKJTarget: Int? = null,
    val kjRemaining: Double? = null,
    val displayIntervals: List<Interval> = emptyList(),
    val displayIntervalIndex: Int = 0,
    val displayIntervalElapsed: Double = 0.0,
    val nextDisplayInterval: Interval? = null,
    val zoneColorWire: String? = null,
    val isSteadyPower: Boolean = false,
    val isUserSession: Boolean = false
)
