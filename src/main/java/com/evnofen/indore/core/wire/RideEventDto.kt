/*
 * Serializable event: elapsedSeconds and message are required, metadata may be null or omitted.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class RideEventDto(
    val elapsedSeconds: Int,
    val message: String,
    val metadata: String? = null,
)
