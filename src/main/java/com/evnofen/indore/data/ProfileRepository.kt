package com.evnofen.indore.data

import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.core.wire.MeResponse
import com.evnofen.indore.core.wire.ProfileResponse
import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * profile reads only from the settings store. fetch and update write through to it, so observers
 * see server changes there.
 */
class ProfileRepository(private val api: ApiClient, private val settings: SettingsStore) {

    /** Rider profile as cached in the settings store. */
    val profile: Flow<RiderProfile> = settings.riderProfile

    /** True once a server profile fetch has settled (success or error). */
    private val _firstFetchResolved = MutableStateFlow(false)
    /**
     * Flips to true after the first fetch attempt and is never reset to false. update does not
     * touch it.
     */
    val firstFetchResolved: StateFlow<Boolean> = _firstFetchResolved.asStateFlow()

    /** The locally cached profile (no network). */
    suspend fun cachedProfile(): RiderProfile = settings.currentProfile()

    /** Fetch the server profile, refreshing the local cache. */
    suspend fun fetch(): ProfileResponse =
        try {
            // The cache is written only after a successful decode. If execute or decoding throws,
            // the cache keeps its old value but the gate still resolves.
            wireJson.decodeFromString(
                ProfileResponse.serializer(),
                api.execute("GET", "/api/v1/profile", authenticated = true).body,
            ).also { settings.updateFromProfile(it) }
        } finally {
            // Resolve the first-fetch gate whether the call succeeded or threw.
            _firstFetchResolved.value = true
        }

    /** Persist edits server-side and refresh the local cache. */
    suspend fun update(request: ProfileUpdateRequest): ProfileResponse {
        val response = wireJson.decodeFromString(
            ProfileResponse.serializer(),
            api.execute(
                method = "PUT",
                path = "/api/v1/profile",
                api.jsonBody(wireJson.encodeToString(ProfileUpdateRequest.serializer(), request)),
            ).body,
        )
        // The cache is refreshed only after the PUT succeeded and decoded, so a failed edit never
        // reaches local state.
        settings.updateFromProfile(response)
        return response
    }

    /** Fetch `GET /api/v1/me` for the signed-in rider. */
    suspend fun me(): MeResponse =
        wireJson.decodeFromString(
            MeResponse.serializer(),
            api.execute("GET", "/api/v1/me", authenticated = true).body,
        )
}
