package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.wire.CreateWorkoutRequest
import com.evnofen.indore.data.WorkoutRepository

/** Persists the [PreviewData] as a workout named [name], then dismisses; a failed save is ignored. */
internal suspend fun createWorkoutAndDismiss(
    onDismiss: () -> Unit,
    repository: WorkoutRepository,
    name: String,
    data: PreviewData
) {
    // Any exception from create is swallowed, so a failed save looks the same to the caller as a
    // successful one.
    runCatching {
        repository.create(
            CreateWorkoutRequest(
                name = name,
                description = data.description,
                intervals = data.intervals,
                totalDuration = data.totalDuration ?: data.intervals.sumOf { it.durationSeconds },
                source = data.source
            )
        )
    }
    // Dismissal always runs, whether the save succeeded or failed.
    onDismiss()
}
