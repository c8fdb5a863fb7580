package com.evnofen.indore.core.wire

import com.evnofen.indore.core.model.IntervalType
import kotlinx.serialization.Serializable

/**
 * One interval in its serialized form. Power start and end are percentages;
 * [label] is optional and left out of the output when null.
 */
@Serializable
data class UploadIntervalDto(
    val intervalType: IntervalType,
    val durationSeconds: Int,
    val powerStartPct: Double,
    val powerEndPct: Double,
    val label: String? = null
)
