package com.evnofen.indore.core.model

/** The configurable warmup→session→cooldown shell of a base ride. */
data class BaseRideConfig(
    val warmupMinutes: Int = 3,
    val sessionMinutes: Int = 87,
    val cooldownMinutes: Int = 3,
    val zone: RideZone = RideZone.Z2,
    val variance: Boolean = true,
    /** Optional fixed steady target, in percent. */
    val steadyPowerPct: Double? = null,
)
