/*
 * Builds a ride as an ordered list of intervals: an optional warmup ramp, then a main block, then
 * an optional cooldown ramp. The main block is either one steady interval or a chain of random
 * ramps inside the zone. `lastEndPct` carries each ramp's end power into the next ramp's start, so
 * power never jumps between segments. Passing a seeded `Random` makes variance rides repeatable.
 */
package com.evnofen.indore.engine

import com.evnofen.indore.core.model.BaseRideConfig
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RideConstants
import com.evnofen.indore.core.model.RideZone
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

object BaseRideGenerator {
    /**
     * Upper and lower bounds, in seconds, on one variance ramp segment.
     */
    private const val MAX_SEGMENT_SECONDS = 15 * 60
    private const val MIN_SEGMENT_SECONDS = 2 * 60

    fun generate(config: BaseRideConfig, random: Random = Random.Default): List<Interval> {
        val zone = config.zone
        val intervals = mutableListOf<Interval>()
        // With no warmup, the first variance ramp starts at the zone floor.
        var lastEndPct = zone.rangeMinPct

        if (config.warmupMinutes > 0) {
            val warmupEndPct = config.steadyPowerPct ?: zone.rangeMinPct
            val warmupStartPct = if (config.steadyPowerPct != null) {
                // The warmup start sits 20 points below its end but never below 20, and never
                // above the usual warmup start; for an end of 65 the cap is 45.
                min(RideConstants.WARMUP_START_PCT, max(20.0, warmupEndPct - 20.0))
            } else {
                RideConstants.WARMUP_START_PCT
            }
            intervals += Interval(
                type = IntervalType.RAMP,
                durationSeconds = config.warmupMinutes * 60,
                label = RideConstants.WARMUP_LABEL,
                powerStartPct = warmupStartPct,
                powerEndPct = warmupEndPct,
            )
            lastEndPct = warmupEndPct
        }

        if (config.variance) {
            var remaining = config.sessionMinutes * 60
            while (remaining > 0) {
                val maxChunk = min(MAX_SEGMENT_SECONDS, remaining)
                // `nextInt`'s upper bound is exclusive, so the `+1` makes `maxChunk` reachable. A
                // remainder of 120 s or less becomes one final chunk. For 130 s left, a chunk of
                // 120 to 130 s is drawn, which can leave a tail shorter than two minutes.
                val chunk = if (maxChunk > MIN_SEGMENT_SECONDS) {
                    random.nextInt(MIN_SEGMENT_SECONDS, maxChunk + 1)
                } else {
                    remaining
                }
                // The target is drawn from the zone's range with the upper bound excluded.
                val nextPct = random.nextDouble(zone.rangeMinPct, zone.rangeMaxPct)
                intervals += Interval(
                    type = IntervalType.RAMP,
                    durationSeconds = chunk,
                    powerStartPct = lastEndPct,
                    powerEndPct = nextPct,
                )
                lastEndPct = nextPct
                remaining -= chunk
            }
        } else if (config.sessionMinutes > 0) {
            // With no steady power set, the zone midpoint is used, and only a start power is
            // given.
            intervals += Interval(
                type = IntervalType.STEADY,
                durationSeconds = config.sessionMinutes * 60,
                powerStartPct = config.steadyPowerPct ?: zone.midpointPct,
            )
        }

        // The cooldown uses fixed percentages, whatever the zone.
        if (config.cooldownMinutes > 0) {
            intervals += Interval(
                type = IntervalType.RAMP,
                durationSeconds = config.cooldownMinutes * 60,
                label = RideConstants.COOLDOWN_LABEL,
                powerStartPct = RideConstants.COOLDOWN_START_PCT,
                powerEndPct = RideConstants.COOLDOWN_END_PCT,
            )
        }

        return intervals
    }
}
