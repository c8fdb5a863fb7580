package com.evnofen.indore.ble

import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.SignalQuality
import kotlin.math.roundToInt

/**
 * Exponentially-weighted moving average of the offset between the trainer's
 * reported power and an external power meter, used to adjust the raw target
 * power.
 *
 * Pure logic — no Android, BLE, or threading dependencies. Timestamps come
 * from the injected monotonic clock.
 */
class PowerMatch(private val clock: MonotonicClock) {

    companion object {
        /** EMA smoothing factor. ~10-sample memory. */
        const val ALPHA = 0.1
        /** Reduced alpha during resume ramp. Slower re-convergence after a gap. */
        const val RESUME_ALPHA = 0.05
        /** Number of samples to use reduced alpha after a gap-reset. */
        const val RESUME_SAMPLE_COUNT = 5
    }

    /** True while the match feature is on. */
    var isActive: Boolean = false
        private set

    /** Current smoothed offset in watts (trainer - meter). */
    var currentOffset: Double = 0.0
        private set

    /** The last raw target the app wanted (without offset applied). */
    var rawTarget: Int? = null
        private set

    /** Min/max smoothed offset since the last reset. */
    var minOffset: Double = 0.0
        private set
    var maxOffset: Double = 0.0
        private set

    /** Gap-reset counter: incremented on every gap of more than 3 s between valid samples. */
    var gapResetCount: Int = 0
        private set

    /** Remaining reduced-alpha samples after a gap-reset. */
    private var resumeSamplesLeft: Int = 0

    /** Monotonic timestamp of the last valid sample. */
    private var lastSampleAtSeconds: Double? = null

    fun activate() {
        isActive = true
        // Note: offset state is NOT cleared on activate.
    }

    fun deactivate() {
        isActive = false
        clearState()
    }

    /**
     * Inject the current raw target (what the app wants the trainer to produce).
     */
    fun setRawTarget(watts: Int) {
        rawTarget = watts
    }

    /**
     * Feed a paired sample: trainer power and external power meter power.
     * The caller is responsible for pairing by timestamp proximity.
     *
     * Behavior:
     * - No-op if not active.
     * - Skips update while either value is 0 or less.
     * - Gap-reset on more than 3 s between valid samples: snaps offset to 0.0, enters
     *   5-sample reduced-alpha resume ramp, increments gapResetCount.
     */
    fun addSample(trainerWatts: Int, powerMeterWatts: Int) {
        // Samples that arrive while inactive are dropped, not held for later.
        if (!isActive) return
        // Rejected samples leave lastSampleAtSeconds alone. A run of zero readings longer than 3 s
        // therefore causes a gap reset on the next valid pair.
        if (trainerWatts <= 0 || powerMeterWatts <= 0) return

        val now = clock.nowSeconds()

        // Gap reset logic
        val last = lastSampleAtSeconds
        // The first sample after clearState has no previous time, so it uses ALPHA with no resume
        // ramp.
        if (last != null && now - last > SignalQuality.POWER_MATCH_GAP_SECONDS) {
            currentOffset = 0.0
            resumeSamplesLeft = RESUME_SAMPLE_COUNT
            gapResetCount++
        }
        lastSampleAtSeconds = now

        // Example: after a gap the offset is 0, and a 10 W delta gives 0.05 × 10 = 0.5 where ALPHA
        // would give 1.0.
        val alpha = if (resumeSamplesLeft > 0) {
            resumeSamplesLeft--
            RESUME_ALPHA
        } else {
            ALPHA
        }

        val delta = (trainerWatts - powerMeterWatts).toDouble()
        // The offset is trainer minus meter. With 210 and 200, delta 10 moves 0 to 1.0, then to
        // 1.9 on a repeat.
        currentOffset = alpha * delta + (1 - alpha) * currentOffset

        val adj = currentOffset
        // Both start at 0.0, so minOffset ≤ 0 ≤ maxOffset always holds. A gap reset does not clear
        // them.
        if (adj < minOffset) minOffset = adj
        if (adj > maxOffset) maxOffset = adj
    }

    /**
     * The adjusted target to send to the trainer:
     *   adjustedTarget = rawTarget + round(currentOffset)
     *
     * Returns null if no raw target has been set, or if not active.
     */
    val adjustedTarget: Int?
        get() {
            if (!isActive) return null
            // Example: raw 200 with offset 1.9 gives 202. roundToInt rounds .5 up toward positive
            // infinity.
            return rawTarget?.let { it + currentOffset.roundToInt() }
        }

    /**
     * Reset offset to zero.
     * Returns the offset that was cleared.
     */
    fun resetOffset(): Double {
        val old = currentOffset
        // clearState also drops rawTarget, so adjustedTarget stays null until setRawTarget is
        // called again.
        clearState()
        return old
    }

    private fun clearState() {
        currentOffset = 0.0
        rawTarget = null
        minOffset = 0.0
        maxOffset = 0.0
        gapResetCount = 0
        lastSampleAtSeconds = null
        resumeSamplesLeft = 0
    }
}
