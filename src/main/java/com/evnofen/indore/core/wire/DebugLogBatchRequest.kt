package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Request body carrying a batch of client debug-log entries. */
@Serializable
data class DebugLogBatchRequest(
    val entries: List<DebugLogEntry>,
)
