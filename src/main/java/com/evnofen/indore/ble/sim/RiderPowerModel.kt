package com.evnofen.indore.ble.sim

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Simple first-order lag model for simulating rider response to FTMS target power.
 *
 * The rider ramps from the previous power toward the target with a configurable
 * time constant (`tauSeconds`). Uniform noise within ±`noiseWatts` is added and the
 * result is rounded to an integer watts value.
 *
 * When [isCoasting] == true, the rider decays toward 0W and returns 0 once the
 * value is negligible (so the simulated power meter shows zero during glides).
 */
class RiderPowerModel(
    private val random: Random = Random(0),
    private val tauSeconds: Double = 2.0,
    private val noiseWatts: Double = 3.0,
) {
    /**
     * The model starts at DEFAULT_POWER, so early steps ramp from 150W rather than from zero.
     */
    private var power: Double = DEFAULT_POWER.toDouble()
    var isCoasting: Boolean = false

    /**
     * Advance the model by [dtSeconds] toward [targetWatts] and return the new
     * power output as an integer.
     */
    fun step(targetWatts: Int?, dtSeconds: Double): Int {
        val target = if (isCoasting) 0.0 else (targetWatts?.toDouble() ?: DEFAULT_POWER.toDouble())
        // Exact exponential step: with dt=1 and tau=2, alpha≈0.393, so 150W toward 250W gives
        // ≈189W.
        val alpha = 1.0 - exp(-dtSeconds / tauSeconds)
        power += (target - power) * alpha

        // Snapping below 1W to exactly 0 lets the next check return 0 with no noise added.
        if (isCoasting && power < 1.0) {
            power = 0.0
        }
        if (power == 0.0) {
            return 0
        }

        val noise = (random.nextDouble() * 2 - 1) * noiseWatts
        // Noise can push low power negative, so it is clamped at 0 before rounding.
        return max(0.0, power + noise).roundToInt()
    }

    companion object {
        const val DEFAULT_POWER: Int = 150
    }
}
