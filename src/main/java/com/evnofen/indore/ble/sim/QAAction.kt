/*
 * A closed set of ride commands, each an immutable value: parameterless commands are data objects,
 * and the others are data classes that carry their arguments, so equal commands compare equal.
 */
package com.evnofen.indore.ble.sim

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.RideZone

/**
 * Ride commands sent through [QAActionBus].
 */
sealed interface QAAction {
    data class StartSession(val intervals: List<Interval>) : QAAction
    /**
     * steadyPowerPct defaults to null, so callers may leave it out and give only the zone.
     */
    data class StartBaseRide(
        val zone: RideZone,
        val steadyPowerPct: Double? = null,
    ) : QAAction
    data class StartHRBaseRide(val hrMax: Int) : QAAction
    data object PauseRide : QAAction
    data object ResumeRide : QAAction
    data object StopRide : QAAction
    data class ApplyManualOffset(val deltaWatts: Int) : QAAction
    data object ResetManualOffset : QAAction
    data object SkipInterval : QAAction
    data class AppendCooldownAndStop(val minutes: Int) : QAAction
    data class SeekToElapsed(val seconds: Double) : QAAction
}
