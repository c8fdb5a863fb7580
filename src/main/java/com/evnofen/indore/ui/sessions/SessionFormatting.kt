package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.ui.common.Formatting
import kotlin.math.roundToInt

/**
 * Presentation helpers for the sessions screens.
 */
object SessionFormatting {
    /** Compact duration · interval count; the total is [totalDuration] or the sum of interval durations. */
    fun metaLine(totalDuration: Int?, intervals: List<WorkoutIntervalDto>): String {
        val total = totalSeconds(totalDuration, intervals)
        val count = intervals.size
        return "${Formatting.durationCompact(total)} · $count ${if (count == 1) "INTERVAL" else "INTERVALS"}"
    }

    /** "N intervals" singular/plural. */
    fun intervalCountLine(intervals: List<WorkoutIntervalDto>): String {
        val count = intervals.size
        return "$count ${if (count == 1) "interval" else "intervals"}"
    }

    /** Clock ranges + descriptions for the preview ("00:00–00:45") from the start of the plan, from an hour on as h:mm:ss. */
    fun intervalRows(intervals: List<WorkoutIntervalDto>): List<IntervalRow> {
        // Running offset: each row's end becomes the next row's start, e.g. durations 45 and 60
        // give "00:00–00:45" and "00:45–01:45".
        var elapsed = 0
        return intervals.map { interval ->
            val start = elapsed
            elapsed += interval.durationSeconds
            IntervalRow(range = "${rangeClock(start)}–${rangeClock(elapsed)}", description = intervalDescription(interval))
        }
    }

    /** The quiz row shows when the profile has ride suggestions. */
    fun quizRowVisible(profile: RiderProfile): Boolean = profile.hasRideSuggestions

    /**
     * An explicit total wins even when it differs from the interval sum; a total of 0 is kept
     * because only null falls back.
     */
    fun totalSeconds(totalDuration: Int?, intervals: List<WorkoutIntervalDto>): Int =
        totalDuration ?: intervals.sumOf(WorkoutIntervalDto::durationSeconds)

    // A ramp with differing ends spans its start→end ("Ramp 30→95%"); otherwise the single rounded intensity ("Steady 50%").
    fun intervalDescription(interval: WorkoutIntervalDto): String {
        val start = interval.powerStartPct.roundToInt()
        val end = interval.powerEndPct.roundToInt()
        // Ends are compared after rounding, so a ramp from 49.6 to 50.4 shows as steady "50%".
        val isRamp = interval.intervalType == IntervalType.RAMP && start != end
        val percent = if (isRamp) "$start→$end%" else "$start%"
        // A label replaces only the Ramp/Steady word; the percent is still appended.
        return "${interval.label ?: if (isRamp) "Ramp" else "Steady"} $percent"
    }

    /** A clock timecode for a range boundary, switching to h:mm:ss at an hour and with zero-padded minutes. */
    fun rangeClock(seconds: Int): String {
        // Negative input is shown as 00:00.
        val total = seconds.coerceAtLeast(0)
        val hours = total / 3600
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
        val minutes = total % 3600 / 60
        val secs = total % 60
        return if (hours > 0) "$hours:${pad2(minutes)}:${pad2(secs)}" else "${pad2(minutes)}:${pad2(secs)}"
    }

    /**
     * Pads only single digits, so values of 10 and above stay unchanged.
     */
    private fun pad2(value: Int): String = if (value < 10) "0$value" else "$value"

    data class IntervalRow(val range: String, val description: String)
}
