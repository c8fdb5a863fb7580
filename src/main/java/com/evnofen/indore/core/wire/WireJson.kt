/*
 * Shared serializer settings for every request and response body in the wire package.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.json.Json

/**
 * The one Json for the wire classes. Defaults are sent (the relay's `type` fields and
 * `ClaimRequest.inApp` are defaults the server reads), nulls are left out so sparse bodies such as
 * [ProfileUpdateRequest] stay sparse, and unknown response fields are skipped.
 */
val wireJson: Json = Json {
    encodeDefaults = true
    // Missing nullable fields also decode as null.
    explicitNulls = false
    ignoreUnknownKeys = true
}
