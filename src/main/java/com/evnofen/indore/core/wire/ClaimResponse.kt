package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Claim response with the spendable and shareable credits. */
@Serializable
data class ClaimResponse(
    val ok: Boolean = false,
    val status: String? = null,
    val spendableCredits: Int? = null,
    val shareableCredits: Int? = null,
)
