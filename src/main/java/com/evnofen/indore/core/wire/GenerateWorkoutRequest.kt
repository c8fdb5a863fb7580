package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Request body for workout generation.
 */
@Serializable
data class GenerateWorkoutRequest(
    val description: String,
)
