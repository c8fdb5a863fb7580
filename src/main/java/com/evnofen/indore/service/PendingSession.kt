package com.evnofen.indore.service

import com.evnofen.indore.core.model.Interval

/**
 * A resolved pending structured workout ready to load into the ride.
 */
data class PendingSession(
    val workoutId: String?,
    val workoutName: String?,
    val intervals: List<Interval>,
)
