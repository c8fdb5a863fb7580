package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Sparse body. Null fields are defaults, so the encoder leaves them out
 * unless it is configured to encode defaults.
 */
@Serializable
data class ProfileUpdateRequest(
    val ftp: Int? = null,
    val fthr: Int? = null,
    val weightKg: Double? = null,
    val displayName: String? = null,
    val resistanceIncrement: Int? = null,
    val ergLeadTime: Int? = null,
    val hapticsEnabled: Boolean? = null,
    val telemetryEnabled: Boolean? = null,
    val onboardingCompleted: Boolean? = null,
)
