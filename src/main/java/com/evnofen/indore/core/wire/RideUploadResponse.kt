package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Response returned after uploading a ride.
 */
@Serializable
data class RideUploadResponse(
    val id: String,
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
    val groupRideId: String? = null,
    val startedAt: String,
    val createdAt: String? = null,
    /** Credits awarded for this upload. */
    val earnedCredits: Int = 0,
    /** Whether the server consumed a credit on this upload. */
    val creditConsumed: Boolean = false,
    /** Whether the upload was treated as a repeat of an existing ride. */
    val idempotent: Boolean = false,
)
