/*
 * Room entity storing one row of readings for a ride. Each row links to its ride through ride_id,
 * which is indexed for the per-ride queries and cascades deletes from rides. The reading columns
 * are nullable, so a missing sensor value is stored as NULL.
 */
package com.evnofen.indore.core.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted ride data point, one row per elapsed second of a ride,
 * removed together with its parent ride.
 */
@Entity(
    tableName = "ride_data_points",
    foreignKeys = [
        androidx.room.ForeignKey(
            entity = RideEntity::class,
            parentColumns = ["id"],
            childColumns = ["ride_id"],
            onDelete = androidx.room.ForeignKey.CASCADE,
        ),
    ],
    indices = [androidx.room.Index("ride_id")],
)
/**
 * pk is generated when left at 0. Nothing here makes ride_id and elapsed_seconds unique, so a ride
 * can hold several rows for the same second.
 */
data class RideDataPointEntity(
    @PrimaryKey(autoGenerate = true)
    val pk: Long = 0,
    @ColumnInfo(name = "ride_id")
    val rideId: String,
    @ColumnInfo(name = "elapsed_seconds")
    val elapsedSeconds: Int,
    @ColumnInfo(name = "timestamp_epoch_ms")
    val timestampEpochMs: Long,
    @ColumnInfo(name = "power")
    val power: Int? = null,
    @ColumnInfo(name = "cadence")
    val cadence: Int? = null,
    @ColumnInfo(name = "heart_rate")
    val heartRate: Int? = null,
    @ColumnInfo(name = "target_power")
    val targetPower: Int? = null,
    @ColumnInfo(name = "trainer_power")
    val trainerPower: Int? = null,
    @ColumnInfo(name = "pm_power")
    val pmPower: Int? = null,
    @ColumnInfo(name = "power_match_offset")
    val powerMatchOffset: Int? = null,
)
