/*
 * Serializable workout plan message holding intervals, a base-ride flag and optional steady-power
 * settings.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing, but intervals and isBaseRide must be
 * present.
 */
@Serializable
data class WorkoutPlanMessage(
    val type: String = "workout_plan",
    val intervals: List<PlanIntervalEntry>,
    val isBaseRide: Boolean,
    val isSteadyPower: Boolean = false,
    val steadyPowerPct: Double? = null,
    val baseIntervals: List<PlanIntervalEntry>? = null,
)
