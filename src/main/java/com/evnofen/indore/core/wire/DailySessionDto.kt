/*
 * Serializable wire shape for one daily session, with its intervals and optional descriptive text.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be left out of the decoded input; name and intervals are required.
 */
@Serializable
data class DailySessionDto(
    val name: String,
    val description: String? = null,
    val intervals: List<WorkoutIntervalDto>,
    val intervalDescriptions: List<String>? = null,
    val totalDuration: Int? = null,
)
