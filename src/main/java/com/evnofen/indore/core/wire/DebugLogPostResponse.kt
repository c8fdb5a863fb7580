package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Result of posting a debug-log entry.
 */
@Serializable
data class DebugLogPostResponse(
    val stored: Boolean,
)
