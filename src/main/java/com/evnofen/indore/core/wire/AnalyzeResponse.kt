package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * The answer to `POST /api/v1/rides/{id}/analyze`: the ride's AI summary, in `description` as in
 * [RideListItemResponse] and [RideUploadResponse] (the ride summary shows it as its AI
 * description). Null while the server has none.
 */
@Serializable
data class AnalyzeResponse(
    val description: String? = null,
)
