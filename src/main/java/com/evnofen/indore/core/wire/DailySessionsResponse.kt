/*
 * Serializable response that wraps a list of daily sessions.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * A missing sessions key decodes to an empty list instead of failing.
 */
@Serializable
data class DailySessionsResponse(
    val sessions: List<DailySessionDto> = emptyList(),
)
