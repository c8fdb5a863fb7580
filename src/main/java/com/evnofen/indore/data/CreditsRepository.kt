package com.evnofen.indore.data

import com.evnofen.indore.core.wire.ClaimRequest
import com.evnofen.indore.core.wire.ClaimResponse
import com.evnofen.indore.core.wire.CreditsResponse
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient

class CreditsRepository(
    private val api: ApiClient,
    private val settings: SettingsStore,
) {
    suspend fun credits(): CreditsResponse =
        wireJson.decodeFromString(
            CreditsResponse.serializer(),
            api.execute("GET", "/api/v1/credits", authenticated = true).body,
        )

    /**
     * Redeem a token. Accepts a bare token or a full claim URL; on success the
     * local settings are told that a credit was received.
     */
    suspend fun claim(tokenOrUrl: String): ClaimResponse {
        // The token is normalised first so that a pasted claim link works, e.g.
        // "…/claim/AbC12/?ref=x" becomes "abc12".
        val token = Companion.extractToken(tokenOrUrl)
        return wireJson.decodeFromString(
            ClaimResponse.serializer(),
            api.execute(
                method = "POST",
                path = "/api/v1/claim/$token",
                api.jsonBody(wireJson.encodeToString(ClaimRequest.serializer(), ClaimRequest(true))),
            ).body,
        ).also {
            // Settings are credited only when the server reports ok. A failed call throws before
            // this point and leaves settings untouched.
            if (it.ok) settings.creditReceived()
        }
    }

    companion object {
        /** Pull the bare, lowercased token out of a token or claim URL. */
        fun extractToken(input: String): String {
            var s = input.trim()
            // Without "/claim/" the input is returned unchanged (the default is s), so a bare
            // token passes through.
            s = s.substringAfter("/claim/", s) // tolerate full claim URLs
            // Query, fragment and trailing slash are cut in that order. Blank input yields an
            // empty token.
            return s.substringBefore('?').substringBefore('#')
                .trimEnd('/')
                .lowercase()
        }
    }
}
