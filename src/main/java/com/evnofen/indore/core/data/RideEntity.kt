package com.evnofen.indore.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One recorded ride. Column names are the property names, since RideDao_Impl's SQL is what runs.
 * A ride is finished once [endedAtEpochMs] is set; until then it can turn up as an orphan.
 */
@Entity(tableName = "rides")
data class RideEntity(
    @PrimaryKey
    val id: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long? = null,
    val durationSeconds: Int = 0,
    val avgPower: Int = 0,
    val maxPower: Int = 0,
    val normalizedPower: Int? = null,
    val avgHr: Int? = null,
    val avgCadence: Int? = null,
    val tss: Int? = null,
    val intensityFactor: Double? = null,
    val kilojoules: Int? = null,
    /** Anything but 'uploaded' (null included) keeps a finished ride in the upload queue. */
    val uploadStatus: String? = null,
    val rideDescription: String? = null,
    val trainerName: String? = null,
    val powerMeterName: String? = null,
    val isHRMode: Boolean? = null,
    val workoutId: String? = null,
    val workoutName: String? = null,
    val isSuggested: Boolean = false,
    /** FTP and FTHR at ride start, so stats can be computed again later (orphan recovery). */
    val cachedFtp: Int? = null,
    val cachedFthr: Int? = null,
)
