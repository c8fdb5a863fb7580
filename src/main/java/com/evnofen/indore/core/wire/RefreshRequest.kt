/*
 * Holds one required string, refreshToken, as a kotlinx-serializable wire payload.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
