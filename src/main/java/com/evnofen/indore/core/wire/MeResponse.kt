/*
 * Serializable wire body with a single required email; decoding without it throws.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val email: String,
)
