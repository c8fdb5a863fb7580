package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Claim-check result: a status plus an optional `fromName`. */
@Serializable
data class ClaimCheckResponse(
    val status: String,
    val fromName: String? = null,
)
