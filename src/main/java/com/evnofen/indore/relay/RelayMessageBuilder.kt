/*
 * Converts ride snapshots into the core wire messages the relay sends: trainer telemetry from a
 * RelayTrainerContext, interval cards and plan rows from Interval values, and countdown and
 * ride-event notices. Each builder works only from its arguments and keeps no state, so the calls
 * can come in any order. RideModeState decides which targets go out: in HR mode the power targets
 * are dropped and the mode's HR bounds are attached, otherwise the reverse. workoutPlan reuses
 * planEntry for every interval, so a plan and its rows follow the same mode rule.
 */
package com.evnofen.indore.relay

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.core.wire.CountdownMessage
import com.evnofen.indore.core.wire.IntervalChangeMessage
import com.evnofen.indore.core.wire.PlanIntervalEntry
import com.evnofen.indore.core.wire.RideEventMessage
import com.evnofen.indore.core.wire.TrainerDataMessage
import com.evnofen.indore.core.wire.WorkoutPlanMessage

object RelayMessageBuilder {

    /**
     * Most fields are copied straight from the context; only heart rate, the two power targets and
     * the stale flag are reworked here.
     */
    fun trainerData(ctx: RelayTrainerContext, mode: RideModeState): TrainerDataMessage {
        val isHR = mode.isHR
        // A heart rate of zero or below is sent as null, so 0 bpm becomes null while 142 passes
        // through. heartRateStale is either true or null, never false: it is true only when HR
        // mode is on and the context reports a bad signal.
        return TrainerDataMessage(
            power               = ctx.power,
            cadence             = ctx.cadence,
            heartRate           = ctx.heartRate?.takeIf { it > 0 },
            speed               = ctx.speed,

            targetPower         = if (isHR) null else ctx.targetPowerWatts,
            targetPct           = if (isHR) null else ctx.targetPct,

            ftp                 = ctx.ftp,
            fthr                = ctx.fthr,

            heartRateStale      = if (isHR && ctx.heartRateSignalBad) true else null,
            zoneColor           = ctx.zoneColorWire,

            elapsedSeconds      = ctx.elapsedSeconds,
            intervalElapsedSeconds = ctx.intervalElapsedSeconds,
            intervalRemainingSeconds = ctx.intervalRemainingSeconds,

            trainerPower        = ctx.trainerPower,
            pmPower             = ctx.pmPower,
            powerMatchOffset    = ctx.powerMatchOffset,

            kilojoules          = ctx.kilojoules,
            intervalKilojoules  = ctx.intervalKilojoules,

            countdownSeconds    = ctx.countdownSeconds,
            countdownNextLabel  = ctx.countdownNextLabel,
            countdownNextPowerPct = ctx.countdownNextPowerPct,
        )
    }

    /**
     * HR bounds are filled only in HR mode, otherwise null.
     * displayIndex is passed through as given, not taken from the interval.
     */
    fun intervalChange(
        interval: Interval,
        displayIndex: Int,
        intervalElapsedSeconds: Int,
        mode: RideModeState,
    ): IntervalChangeMessage {
        val isHR = mode.isHR
        return IntervalChangeMessage(
            index               = displayIndex,
            label               = interval.label,
            durationSeconds     = interval.durationSeconds,
            powerStartPct       = interval.powerStartPct,
            powerEndPct         = interval.powerEndPct,
            intervalType        = interval.type,
            intervalElapsedSeconds = intervalElapsedSeconds,
            kilojouleTarget     = interval.kilojouleTarget,
            hrTargetLowBpm      = if (isHR) mode.hrLowBpm else null,
            hrTargetHighBpm     = if (isHR) mode.hrHighBpm else null,
        )
    }

    /**
     * Builds one plan row under the same mode rule as intervalChange, but with no index or elapsed
     * time, since the row describes the interval itself rather than live progress.
     */
    fun planEntry(interval: Interval, mode: RideModeState): PlanIntervalEntry {
        val isHR = mode.isHR
        return PlanIntervalEntry(
            durationSeconds     = interval.durationSeconds,
            label               = interval.label,
            powerStartPct       = interval.powerStartPct,
            powerEndPct         = interval.powerEndPct,
            intervalType        = interval.type,
            kilojouleTarget     = interval.kilojouleTarget,
            hrTargetLowBpm      = if (isHR) mode.hrLowBpm else null,
            hrTargetHighBpm     = if (isHR) mode.hrHighBpm else null,
        )
    }

    /**
     * Entries keep the order of displayIntervals, and an empty list yields a plan with no
     * intervals.
     */
    fun workoutPlan(plan: RelayPlanContext, mode: RideModeState): WorkoutPlanMessage =
        WorkoutPlanMessage(
            intervals       = plan.displayIntervals.map { planEntry(it, mode) },
            isBaseRide      = plan.isBaseRide,
            isSteadyPower   = plan.isSteadyPower,
            steadyPowerPct  = plan.steadyPowerPct,
        )

    /**
     * A null pendingCard leaves both next fields null. Otherwise the next power is the card's
     * starting percentage, so a ramp from 60 to 90 percent is announced as 60.
     */
    fun countdown(seconds: Int, pendingCard: Interval?): CountdownMessage =
        CountdownMessage(
            seconds             = seconds,
            nextLabel           = pendingCard?.label,
            nextPowerPct        = pendingCard?.powerStartPct,
        )

    fun rideEvent(elapsedSeconds: Int, message: String): RideEventMessage =
        RideEventMessage(elapsedSeconds = elapsedSeconds, message = message)
}
