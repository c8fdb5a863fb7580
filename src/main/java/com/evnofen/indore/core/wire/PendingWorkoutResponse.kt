/*
 * Serializable pending-workout status; only pending is required, and the other fields decode as
 * null when absent.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class PendingWorkoutResponse(
    val pending: Boolean,
    val workoutId: String? = null,
    val workoutName: String? = null,
    val intervals: List<WorkoutIntervalDto>? = null,
)
