package com.evnofen.indore.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** The workout library cache. */
@Dao
interface WorkoutDao {
    /** Every cached workout, re-emitted on each change. */
    @Query("SELECT * FROM workouts")
    fun observeAll(): Flow<List<WorkoutEntity>>

    /** Returns null when no workout has this id. */
    @Query("SELECT * FROM workouts WHERE id = :id")
    suspend fun get(id: String): WorkoutEntity?

    /** A row with an existing id replaces it. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(workouts: List<WorkoutEntity>)

    /** Removes the workout with this id; an unknown id changes nothing. */
    @Query("DELETE FROM workouts WHERE id = :id")
    suspend fun delete(id: String)

    /** Empties the library cache. */
    @Query("DELETE FROM workouts")
    suspend fun clear()
}
