/*
 * Turns one interval's editor strings into a WorkoutIntervalDto, using default minutes and start
 * power when a value doesn't parse and copying start power when the end doesn't parse.
 */
package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.wire.WorkoutIntervalDto

/** Editable editor row for one workout interval. Empty / invalid fields fall back to defaults. */
internal data class EditableInterval(
    val minutes: String = "5",
    val startPct: String = "65",
    val endPct: String = "65",
    val label: String = "",
) {
    fun toDto(): WorkoutIntervalDto {
        val mins = minutes.toDoubleOrNull() ?: 5.0
        // Truncates to whole seconds with a floor of 1, so 1.5 minutes gives 90 and "0" gives 1.
        val durationSeconds = (mins * 60).toInt().coerceAtLeast(1)
        val start = startPct.toDoubleOrNull() ?: 65.0
        val end = endPct.toDoubleOrNull() ?: start
        // Any differing end, even one below start, gives a ramp.
        val type = if (end != start) IntervalType.RAMP else IntervalType.STEADY
        return WorkoutIntervalDto(
            intervalType = type,
            durationSeconds = durationSeconds,
            powerStartPct = start,
            powerEndPct = end,
            label = label.trim().ifBlank { null },
        )
    }
}
