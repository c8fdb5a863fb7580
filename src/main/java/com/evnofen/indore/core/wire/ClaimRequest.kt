/*
 * Serializable claim request whose only field, inApp, defaults to true when omitted.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class ClaimRequest(
    val inApp: Boolean = true,
)
