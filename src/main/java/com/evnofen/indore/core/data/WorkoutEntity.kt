package com.evnofen.indore.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cached workout from the server library; the intervals are kept as one JSON string.
 */
@Entity(tableName = "workouts")
data class WorkoutEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val description: String? = null,
    val intervalsJson: String,
    val totalDuration: Int? = null,
    val createdAt: String? = null,
    val source: String? = null,
)
