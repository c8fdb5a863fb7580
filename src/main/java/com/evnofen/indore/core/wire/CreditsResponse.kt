package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Credit balance + earn progress. `earnProgressHours` counts toward the next credit,
 *  which is earned every `earnThresholdHours`. */
@Serializable
data class CreditsResponse(
    val spendableCredits: Int,
    val shareableCredits: Int,
    val buckets: CreditBuckets,
    val subscriptionActive: Boolean,
    val subscriptionExpiresAt: String? = null,
    val totalHours: Double = 0.0,
    val earnProgressHours: Double = 0.0,
    val earnThresholdHours: Int = 10,
    val activeClaimLinks: List<ClaimLinkDto> = emptyList(),
)
