/*
 * Fetches the queued workout through WorkoutRepository, discards it unless it is flagged pending
 * and has intervals, and copies each wire interval field for field into a core-model Interval,
 * keeping order.
 */
package com.evnofen.indore.service

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.data.WorkoutRepository

/**
 * Adapts the data-layer [WorkoutRepository] (which speaks the wire
 * `PendingWorkoutResponse`) to the service-layer [PendingSessionPort]
 * (which speaks the runtime [PendingSession] with core-model Intervals).
 */
class PendingSessionAdapter(private val repo: WorkoutRepository) : PendingSessionPort {

    override suspend fun fetch(): PendingSession? {
        val response = repo.pendingWorkout()
        val dtos = response.intervals
        // A pending flag with a null or empty interval list still yields null, so callers never
        // receive a session without intervals.
        if (!response.pending || dtos.isNullOrEmpty()) return null
        return PendingSession(
            workoutId = response.workoutId,
            workoutName = response.workoutName,
            intervals = dtos.map { dto ->
                Interval(
                    type = dto.intervalType,
                    durationSeconds = dto.durationSeconds,
                    label = dto.label,
                    kilojouleTarget = dto.kilojouleTarget,
                    powerStartPct = dto.powerStartPct,
                    powerEndPct = dto.powerEndPct,
                )
            },
        )
    }

    /**
     * Fetch never clears the slot; callers must call this themselves.
     */
    override suspend fun clear() = repo.clearPendingWorkout()
}
