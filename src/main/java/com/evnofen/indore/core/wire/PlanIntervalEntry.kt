/*
 * Holds one interval of a plan as a kotlinx.serialization data class, used to read and write wire
 * data.
 */
package com.evnofen.indore.core.wire

import com.evnofen.indore.core.model.IntervalType
import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be left out of the input, but a missing duration, power or
 * interval type makes decoding fail.
 */
@Serializable
data class PlanIntervalEntry(
    val durationSeconds: Int,
    val label: String? = null,
    val powerStartPct: Double,
    val powerEndPct: Double,
    val intervalType: IntervalType,
    val kilojouleTarget: Int? = null,
    val hrTargetLowBpm: Int? = null,
    val hrTargetHighBpm: Int? = null,
)
