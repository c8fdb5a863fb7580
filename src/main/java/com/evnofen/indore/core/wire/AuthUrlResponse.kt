/*
 * Wire body holding one URL string, serialized with kotlinx.serialization.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * url has no default, so decoding requires it.
 */
@Serializable
data class AuthUrlResponse(val url: String)
