package com.evnofen.indore.relay

import com.evnofen.indore.core.model.Interval

/** Current plan snapshot needed to build a WorkoutPlanMessage. */
data class RelayPlanContext(
    val displayIntervals: List<Interval>,
    val isBaseRide: Boolean,
    val isSteadyPower: Boolean,
    val steadyPowerPct: Double?,
)
