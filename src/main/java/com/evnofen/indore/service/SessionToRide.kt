package com.evnofen.indore.service

import com.evnofen.indore.core.model.Interval

/** A session queued to ride. */
data class SessionToRide(
    val id: String?,
    val name: String?,
    val intervals: List<Interval>,
    val isSuggested: Boolean = false
)
