package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Wire format for a workout payload: its id, name and intervals, plus optional description,
 * total duration, creation time and source.
 */
@Serializable
public data class WorkoutResponse(
    val id: String,
    val name: String,
    val description: String? = null,
    val intervals: List<WorkoutIntervalDto>,
    val totalDuration: Int? = null,
    val createdAt: String? = null,
    val source: String? = null,
)
