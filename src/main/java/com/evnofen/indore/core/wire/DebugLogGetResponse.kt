package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Debug-log state: whether logging is enabled, plus the stored entries.
 */
@Serializable
data class DebugLogGetResponse(
    val enabled: Boolean,
    val entries: List<DebugLogEntry> = emptyList(),
)
