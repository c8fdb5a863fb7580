/*
 * Wraps a raw HTTP reply and turns error replies into ApiException.
 */
package com.evnofen.indore.net

import com.evnofen.indore.core.wire.ApiErrorResponse
import com.evnofen.indore.core.wire.wireJson

/** One HTTP response: its status code and its body read as text. */
data class ApiResponse(val status: Int, val body: String)

/** The error for a status >= 400, carrying the server's `error` text (a fixed text when the body has none). */
fun ApiResponse.toApiException(): ApiException {
    /**
     * A body that is not JSON or does not match ApiErrorResponse fails to decode, and runCatching
     * turns that into null, so the fixed text is used.
     */
    val msg = runCatching { wireJson.decodeFromString(ApiErrorResponse.serializer(), body).error }.getOrNull()
    return ApiException(status, msg ?: "Request failed")
}
