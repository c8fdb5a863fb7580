/*
 * Turns heart-rate samples into occasional "ease up" or "a bit more" prompts. Each `update` call
 * pushes the sample into a 15-second sliding window and compares the window's median with the
 * band. A prompt fires only after the median has stayed past the band plus a 5 bpm margin, on the
 * same side, for 30 s, and then at most once per 120 s. `reset` clears everything for a new ride,
 * while `pauseReset` keeps `reachedBand` and the last prompt time.
 */
package com.evnofen.indore.engine

import com.evnofen.indore.core.model.RideConstants
import kotlin.collections.ArrayDeque

class HRBandCoach {
    /**
     * Each entry is a timestamp paired with a bpm reading.
     */
    private val window = ArrayDeque<Pair<Double, Int>>()
    private var outsideSince: Double? = null
    private var currentSide: HRPrompt? = null
    /**
     * Latches once the median reaches the low bound, so low heart rate early in the ride never
     * triggers "a bit more".
     */
    private var reachedBand = false
    /**
     * Negative infinity keeps the first prompt from being rate-limited.
     */
    private var lastPromptAt = Double.NEGATIVE_INFINITY

    fun reset() {
        window.clear()
        outsideSince = null
        currentSide = null
        reachedBand = false
        lastPromptAt = Double.NEGATIVE_INFINITY
    }

    fun pauseReset() {
        window.clear()
        outsideSince = null
        currentSide = null
    }

    fun update(
        now: Double,
        hr: Int,
        lowBpm: Int,
        highBpm: Int?,
        cadence: Double?,
        rideElapsed: Double,
        active: Boolean,
    ): HRPrompt? {
        // Readings of zero or less are not stored, but old samples are still evicted below.
        if (hr > 0) {
            window.addLast(now to hr)
        }
        while (window.isNotEmpty() && window.first().first < now - WINDOW_SECONDS) {
            window.removeFirst()
        }
        // No prompts during the first 90 s of ride time, while inactive, or when the window is
        // empty; excursion tracking restarts.
        if (!active || rideElapsed < SETTLE_SECONDS || window.isEmpty()) {
            clearExcursion()
            return null
        }

        val median = median()
        if (median >= lowBpm) reachedBand = true
        val inBand = median >= lowBpm && (highBpm == null || median <= highBpm)
        if (inBand) {
            clearExcursion()
            return null
        }

        // With a low bound of 120, a median of 117 is out of band but inside the margin, so it
        // reaches the else branch and the sustain timer restarts. A zero cadence also suppresses
        // "a bit more".
        val prompt = when {
            highBpm != null && median > highBpm + EDGE_MARGIN_BPM -> HRPrompt.EASE_UP
            median < lowBpm - EDGE_MARGIN_BPM &&
                reachedBand &&
                (cadence == null || cadence > 0.0) -> HRPrompt.A_BIT_MORE
            else -> {
                clearExcursion()
                return null
            }
        }

        // Crossing to the other side of the band restarts the sustain timer.
        if (currentSide != prompt) {
            currentSide = prompt
            outsideSince = now
        }
        val since = outsideSince ?: run {
            outsideSince = now
            now
        }
        // An excursion that began at t=200 first prompts at t=230, but only if the last prompt was
        // at or before t=110.
        if (now - since < SUSTAIN_SECONDS || now - lastPromptAt < RATE_LIMIT_SECONDS) {
            return null
        }

        lastPromptAt = now
        // Restarting the timer means a continuing excursion needs another 30 s, and in effect 120
        // s because of the rate limit.
        outsideSince = now
        return prompt
    }

    fun suppressedByCooldown(currentIntervalLabel: String?): Boolean =
        currentIntervalLabel == RideConstants.COOLDOWN_LABEL

    private fun clearExcursion() {
        outsideSince = null
        currentSide = null
    }

    /**
     * For an even count the two middle values are averaged, so [120,130,140,150] gives 135.0.
     */
    private fun median(): Double {
        val values = window.map { it.second }.sorted()
        return if (values.size % 2 == 1) {
            values[values.size / 2].toDouble()
        } else {
            val upper = values.size / 2
            (values[upper - 1] + values[upper]) / 2.0
        }
    }

    companion object {
        const val WINDOW_SECONDS = 15.0
        const val SUSTAIN_SECONDS = 30.0
        const val RATE_LIMIT_SECONDS = 120.0
        const val SETTLE_SECONDS = 90.0
        const val EDGE_MARGIN_BPM = 5
    }
}
