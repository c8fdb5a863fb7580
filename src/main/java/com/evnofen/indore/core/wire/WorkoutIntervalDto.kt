package com.evnofen.indore.core.wire

import com.evnofen.indore.core.model.IntervalType
import kotlinx.serialization.Serializable

/** Wire DTO for a single interval. */
@Serializable
data class WorkoutIntervalDto(
    val intervalType: IntervalType,
    val durationSeconds: Int,
    val powerStartPct: Double,
    val powerEndPct: Double,
    val label: String? = null,
    val kilojouleTarget: Int? = null,
)
