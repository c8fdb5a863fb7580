/*
 * Room queries over the rides and ride_data_points tables. They stream completed rides, track
 * upload and partial state, edit single fields by ride id, and read a ride's data points in
 * elapsed-time order.
 */
package com.evnofen.indore.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RideDao {
    /** Stored rides only — a recording ride never shows while in progress. */
    @Query("SELECT * FROM rides WHERE status = 'completed' ORDER BY start_time DESC")
    fun observeCompletedRides(): Flow<List<RideEntity>>

    /**
     * Both conditions must hold, so a ride still marked partial is never returned even when its
     * upload status is already pending.
     */
    @Query("SELECT * FROM rides WHERE upload_status = 'pending' AND status = 'completed'")
    suspend fun getPendingUploads(): List<RideEntity>

    @Query("UPDATE rides SET upload_status = :status WHERE id = :id")
    suspend fun setUploadStatus(id: String, status: String)

    /** Partial rides that started before [cutoffEpochMs]. */
    @Query("SELECT * FROM rides WHERE status = 'partial' AND start_time < :cutoffEpochMs")
    suspend fun getOrphanedRides(cutoffEpochMs: Long): List<RideEntity>

    @Query("UPDATE rides SET description = :description WHERE id = :id")
    suspend fun setDescription(id: String, description: String)

    /**
     * Null when no ride has this id.
     */
    @Query("SELECT * FROM rides WHERE id = :id")
    suspend fun getRide(id: String): RideEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRide(ride: RideEntity)

    /**
     * Matches by primary key and changes nothing if the ride is not stored yet, unlike insertRide,
     * which adds or replaces.
     */
    @Update
    suspend fun updateRide(ride: RideEntity)

    /**
     * The cascading foreign key on ride_data_points removes this ride's data points too.
     */
    @Query("DELETE FROM rides WHERE id = :id")
    suspend fun deleteRide(id: String)

    // ── Data points ──

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDataPoint(point: RideDataPointEntity)

    @Query("SELECT COUNT(*) FROM ride_data_points WHERE ride_id = :rideId")
    suspend fun countDataPoints(rideId: String): Int
    /**
     * Sorted by elapsed_seconds ascending, so points sharing the same second come back in no
     * defined order.
     */
    @Query("SELECT * FROM ride_data_points WHERE ride_id = :rideId ORDER BY elapsed_seconds ASC")
    suspend fun getDataPointsSorted(rideId: String): List<RideDataPointEntity>
}
