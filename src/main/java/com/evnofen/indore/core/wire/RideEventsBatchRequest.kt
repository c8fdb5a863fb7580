package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Request body carrying a batch of ride events. */
@Serializable
data class RideEventsBatchRequest(
    val events: List<RideEventDto>,
)
