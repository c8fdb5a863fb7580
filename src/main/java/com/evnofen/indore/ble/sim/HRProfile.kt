/*
 * Each heart-rate profile is a pure function of elapsed seconds, rounded to a whole bpm, so the
 * same time always gives the same value.
 */
package com.evnofen.indore.ble.sim

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Deterministic heart-rate profiles over elapsed session time.
 */
sealed interface HRProfile {
    fun bpmAt(tSeconds: Double): Int

    data class Constant(val bpm: Int) : HRProfile {
        override fun bpmAt(tSeconds: Double) = bpm
    }

    data class Drift(val baseBpm: Int, val perMinuteBpm: Double) : HRProfile {
        /**
         * Drift is linear per minute: base 120 with 2.0 per minute gives 120 + 3 = 123 at t = 90
         * s.
         */
        override fun bpmAt(tSeconds: Double) = (baseBpm + perMinuteBpm * tSeconds / 60.0).roundToInt()
    }

    data class Oscillation(val centerBpm: Int, val amplitudeBpm: Double, val periodSeconds: Double) :
        HRProfile {
        /**
         * One sine cycle per period around the center: center 140, amplitude 10, period 60 gives
         * 150 at t = 15.
         */
        override fun bpmAt(tSeconds: Double): Int =
            (centerBpm + amplitudeBpm * sin(tSeconds * (2.0 * PI) / periodSeconds)).roundToInt()
    }

    data class Ramp(val fromBpm: Int, val toBpm: Int, val seconds: Double) : HRProfile {
        override fun bpmAt(tSeconds: Double): Int {
            // Clamping keeps negative times at fromBpm and times past the ramp at toBpm; a
            // non-positive duration jumps straight to toBpm.
            val progress = if (seconds <= 0) 1.0 else (tSeconds / seconds).coerceIn(0.0, 1.0)
            return (fromBpm + (toBpm - fromBpm) * progress).roundToInt()
        }
    }
}
