package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Request body for creating a workout: a flat list of intervals plus a
 * total duration.
 */
@Serializable
data class CreateWorkoutRequest(
  val name: String,
  val description: String? = null,
  val intervals: List<WorkoutIntervalDto>,
  val totalDuration: Int,
  val source: String? = null,
)
