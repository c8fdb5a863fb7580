package com.evnofen.indore.core.model

import java.util.UUID

/** One segment of the unrolled plan. */
data class Interval(
    val id: UUID = UUID.randomUUID(),
    val type: IntervalType,
    /**
     * Duration in seconds. For energy-based intervals ([kilojouleTarget]
     * non-null) the planned duration is indefinite.
     */
    var durationSeconds: Int,
    val label: String? = null,
    /** Non-null ⇒ the interval is energy-based, targeting this many kJ. */
    val kilojouleTarget: Int? = null,
    val powerStartPct: Double,
    val powerEndPct: Double = powerStartPct,
    val hrTargetLowPct: Double? = null,
    val hrTargetHighPct: Double? = null,
) {
    /** True for intervals with a kJ target instead of a planned duration. */
    val isEnergyBased: Boolean get() = kilojouleTarget != null

    /** Planned duration: null for energy-based intervals. */
    val plannedDurationSeconds: Int? get() = if (isEnergyBased) null else durationSeconds

    /** % of FTP at [elapsed] seconds into the interval (ramps interpolate; steady is flat). */
    fun powerPctAt(elapsed: Double): Double {
        // A duration of zero or less would make the division undefined, so the start percent is
        // returned instead.
        if (durationSeconds <= 0) return powerStartPct
        // The ratio is clamped, so elapsed time past the end holds powerEndPct and negative time
        // holds powerStartPct.
        val t = (elapsed / durationSeconds).coerceIn(0.0, 1.0)
        return powerStartPct + (powerEndPct - powerStartPct) * t
    }

    /**
     * Example: 75% at an FTP of 250 is 187.5, which rounds to 188 W.
     */
    fun powerWattsAt(elapsed: Double, ftp: Int): Int = Math.round(powerPctAt(elapsed) / 100.0 * ftp).toInt()
}
