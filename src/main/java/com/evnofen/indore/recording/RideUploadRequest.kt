package com.evnofen.indore.recording

import com.evnofen.indore.core.wire.UploadIntervalDto

/**
 * Everything needed to upload one recorded ride: the encoded [fitBytes] plus the summary fields
 * sent alongside them in the multipart body.
 */
data class RideUploadRequest(
    val fitBytes: ByteArray,
    val clientRideId: String,
    val durationSeconds: Int,
    val startedAtEpochMs: Long,
    val avgPower: Int,
    val maxPower: Int,
    val avgHr: Int? = null,
    val avgCadence: Int? = null,
    val normalizedPower: Int? = null,
    val tss: Double? = null,
    val kilojoules: Int = 0,
    val workoutId: String? = null,
    val workoutName: String? = null,
    val trainerName: String? = null,
    val powerMeterName: String? = null,
    val intervals: List<UploadIntervalDto>? = null,
)
