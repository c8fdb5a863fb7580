package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Access and refresh token pair. */
@Serializable
public data class TokenPairResponse(
    val accessToken: String,
    val refreshToken: String,
)
