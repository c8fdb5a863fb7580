/*
 * Holds one ride summary for a ride list, decoded through kotlinx.serialization, with timestamps
 * kept as unparsed strings.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, startedAt and duration are present, while every other field defaults
 * to null when its key is missing.
 */
@Serializable
data class RideListItemResponse(
    val id: String,
    val startedAt: String,
    val duration: Int,
    val avgPower: Int? = null,
    val maxPower: Int? = null,
    val normalizedPower: Int? = null,
    val tss: Double? = null,
    val avgHr: Int? = null,
    val avgCadence: Int? = null,
    val kilojoules: Int? = null,
    val description: String? = null,
    val congratsMessage: String? = null,
    val label: String? = null,
    val routeName: String? = null,
    val trainerName: String? = null,
    val powerMeterName: String? = null,
    val createdAt: String? = null,
)
