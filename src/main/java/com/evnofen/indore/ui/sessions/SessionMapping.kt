/*
 * Converts a workout's wire interval DTOs into domain Intervals field by field, then bundles them
 * with a name, an optional id and a suggested flag into a SessionToRide.
 */
package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.service.SessionToRide

/**
 * Mapping from a workout's wire [WorkoutIntervalDto]s to the app-domain [Interval]s and [SessionToRide].
 */
object SessionMapping {
    /**
     * Keeps the input order; an empty list maps to an empty list.
     */
    fun toIntervals(dtos: List<WorkoutIntervalDto>): List<Interval> = dtos.map { it.toInterval() }

    fun WorkoutIntervalDto.toInterval(): Interval = Interval(
        type = intervalType,
        durationSeconds = durationSeconds,
        label = label,
        kilojouleTarget = kilojouleTarget,
        powerStartPct = powerStartPct,
        powerEndPct = powerEndPct
    )

    /**
     * id may be null, as when createWorkoutAndRide's save fails, so a ride can start without a
     * stored workout.
     */
    fun sessionToRide(id: String?, name: String, intervals: List<WorkoutIntervalDto>, isSuggested: Boolean = false): SessionToRide =
        SessionToRide(id, name, toIntervals(intervals), isSuggested)
}
