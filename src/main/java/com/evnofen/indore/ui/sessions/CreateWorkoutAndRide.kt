package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.wire.CreateWorkoutRequest
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.service.SessionToRide

/** Persists the [PreviewData] (as the other actions do), then hands the (possibly suggested) plan to the ride flow. */
internal suspend fun createWorkoutAndRide(
    onRideSession: (SessionToRide) -> Unit,
    name: String,
    data: PreviewData,
    repository: WorkoutRepository
) {
    // A failed save becomes null here, so the ride still starts, just without a stored workout id.
    val created = runCatching {
        repository.create(
            CreateWorkoutRequest(
                name = name,
                description = data.description,
                intervals = data.intervals,
                totalDuration = data.totalDuration ?: data.intervals.sumOf { it.durationSeconds },
                source = data.source
            )
        )
    }.getOrNull()
    // Only a source exactly equal to "suggested" marks the ride as suggested; any other value,
    // including a different case, does not.
    onRideSession(SessionMapping.sessionToRide(created?.id, name, data.intervals, isSuggested = data.source == "suggested"))
}
