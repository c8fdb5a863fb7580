/*
 * Supplies the nominal power for HR mode and a config carrying it, with no session or cooldown
 * time and variance off.
 */
package com.evnofen.indore.engine

import com.evnofen.indore.core.model.BaseRideConfig
import com.evnofen.indore.core.model.HRZone
import com.evnofen.indore.core.model.RideZone

object HRModePlan {
    /**
     * Absolute-bpm mode ignores the HR zone and uses the Z2 midpoint.
     */
    fun nominalPowerPct(useAbsoluteBpm: Boolean, hrZone: HRZone): Double =
        if (useAbsoluteBpm) RideZone.Z2.midpointPct else hrZone.nominalPowerPct

    fun placeholderConfig(nominalPowerPct: Double): BaseRideConfig = BaseRideConfig(
        sessionMinutes = 0,
        cooldownMinutes = 0,
        zone = RideZone.Z2,
        variance = false,
        steadyPowerPct = nominalPowerPct,
    )
}
