package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.wire.WorkoutIntervalDto

/** Workout shown in the preview step. */
data class PreviewData(
    val name: String,
    val description: String?,
    val intervals: List<WorkoutIntervalDto>,
    val totalDuration: Int?,
    val intervalDescriptions: List<String>?,
    val why: String?,
    val source: String?,
    val allowRegenerate: Boolean,
)
