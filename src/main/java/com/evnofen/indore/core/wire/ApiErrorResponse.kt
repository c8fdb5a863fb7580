package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Error body: an error message plus an optional detail. */
@Serializable
data class ApiErrorResponse(
    val error: String,
    val detail: String? = null,
)
