/*
 * Pulls the expiry and subject claims out of a JWT by decoding its payload segment as JSON. Both
 * public readers go through the private payload helper, and any failure there becomes null rather
 * than an exception.
 */
package com.evnofen.indore.net

import com.evnofen.indore.core.wire.wireJson
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Reads claims from an access token's payload. The signature is the server's business and is not checked. */
object Jwt {
    /** The `exp` claim in epoch seconds, or null when the token can't be read. */
    fun expiryEpochSeconds(token: String): Long? = payload(token)?.get("exp")?.jsonPrimitive?.longOrNull

    /** The user id (`sub` claim), or null when the token can't be read. */
    fun userId(token: String): String? = payload(token)?.get("sub")?.jsonPrimitive?.contentOrNull

    // The payload is the middle of three base64url segments; the URL decoder also takes it unpadded.
    private fun payload(token: String): JsonObject? = runCatching {
        // A token with no dot throws on the index here, and runCatching turns that into null, as
        // it does for bad base64 or for a payload that isn't a JSON object.
        val part = token.split('.')[1]
        wireJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8)).jsonObject
    }.getOrNull()
}
