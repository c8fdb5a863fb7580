/*
 * Serializable reply whose fields fall back to true and zero when absent.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class RevokeClaimLinkResponse(
    val ok: Boolean = true,
    val shareableCredits: Int = 0,
)
