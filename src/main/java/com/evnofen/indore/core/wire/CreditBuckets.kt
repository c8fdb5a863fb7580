package com.evnofen.indore.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Access-credit balance split into Personal / Share-Only / Full buckets.
 * Defaults to 0 per bucket so a partial payload still parses.
 */
@Serializable
data class CreditBuckets(
    val personal: Int = 0,
    @SerialName("share_only") val shareOnly: Int = 0,
    val full: Int = 0,
)
