/*
 * Holds ride settings: power or heart-rate target, zone or absolute value, warmup, cooldown and an
 * optional session.
 */
package com.evnofen.indore.service

data class RideSetup(
    val hrMode: Boolean = false,
    val useAbsoluteTarget: Boolean = false,
    val powerZone: Int = 2,
    val absoluteWatts: Int = 180,
    val hrZone: Int = 2,
    val absoluteBpm: Int = 150,
    val warmupMinutes: Int = 3,
    val cooldownMinutes: Int = 3,
    val powerMatchEnabled: Boolean = false,
    val session: SessionToRide? = null
) {
    /**
     * Recomputed on each read from whether a session is set.
     */
    val isSession: Boolean get() = session != null
}
