/*
 * Strava connection status; canReadActivities becomes false when the payload omits it.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class StravaStatusResponse(
    val connected: Boolean,
    val canReadActivities: Boolean = false,
)
