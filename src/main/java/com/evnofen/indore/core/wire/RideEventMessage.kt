package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** A single in-ride event message. */
@Serializable
data class RideEventMessage(
    val type: String = "ride_event",
    val elapsedSeconds: Int,
    val message: String,
)
