package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

// ─── Strava ──────────────────────────────────────────────────────────────────

@Serializable
data class StravaConnectResponse(val url: String)
