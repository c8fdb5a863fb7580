package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Response telling whether a Strava upload was queued. */
@Serializable
public data class StravaUploadQueuedResponse(
    val queued: Boolean,
)
