package com.evnofen.indore.ble

import kotlin.math.roundToInt

/**
 * Moving average (3 samples by default) applied to incoming power values.
 *
 * Pure logic — no Android, BLE, or threading dependencies. One instance
 * per value stream.
 */
class PowerSmoother(private val windowSize: Int = 3) {

    private val samples = ArrayDeque<Int>()

    /**
     * Add a new reading and return the smoothed average of up to [windowSize]
     * most-recent readings.
     */
    fun add(watts: Int): Int {
        // windowSize must be at least 1, since with 0 the deque empties and rounding the NaN
        // average throws. Example: 200, 210 and 221 average 210.33, giving 210.
        samples.addLast(watts)
        while (samples.size > windowSize) {
            samples.removeFirst()
        }
        return samples.average().roundToInt()
    }

    /** Drop all buffered samples. */
    fun reset() {
        samples.clear()
    }
}
