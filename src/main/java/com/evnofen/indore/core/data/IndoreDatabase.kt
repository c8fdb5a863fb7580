/*
 * Room database holding rides, their data points and workouts; the DAOs it hands out do all reads
 * and writes on those tables.
 */
package com.evnofen.indore.core.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/** The app database. */
@Database(
    entities = [RideEntity::class, RideDataPointEntity::class, WorkoutEntity::class],
    version = 30,
    exportSchema = false
)
/**
 * Room uses RideTypeConverters for entity field types it cannot store directly.
 */
@TypeConverters(RideTypeConverters::class)
abstract class IndoreDatabase : RoomDatabase() {
    abstract fun rideDao(): RideDao
    abstract fun workoutDao(): WorkoutDao

    companion object {
        const val NAME: String = "indore.db"
    }
}
