/*
 * Calls the backend's Strava endpoints through ApiClient and decodes each response body with
 * wireJson into its wire type. Each method makes one request and returns the decoded result; a
 * body that does not match the expected serializer makes decodeFromString throw.
 */
package com.evnofen.indore.data

import com.evnofen.indore.core.wire.OkResponse
import com.evnofen.indore.core.wire.StravaConnectResponse
import com.evnofen.indore.core.wire.StravaStatusResponse
import com.evnofen.indore.core.wire.StravaUploadQueuedResponse
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient
import okhttp3.RequestBody.Companion.toRequestBody

class StravaRepository(
    private val api: ApiClient,
) {
    suspend fun buildStravaConnectUrl(): String {
        // The connect request always carries platform=ios as a fixed query parameter, and the
        // method returns only the url field of the decoded response.
        val wire = api.execute("GET", "/api/v1/strava/connect?platform=ios", authenticated = true).body
        return wireJson.decodeFromString(StravaConnectResponse.serializer(), wire).url
    }

    suspend fun status(): StravaStatusResponse {
        val wire = api.execute("GET", "/api/v1/strava/status", authenticated = true).body
        return wireJson.decodeFromString(StravaStatusResponse.serializer(), wire)
    }

    suspend fun disconnect(): OkResponse {
        val wire = api.execute("DELETE", "/api/v1/strava/connection").body
        return wireJson.decodeFromString(OkResponse.serializer(), wire)
    }

    /**
     * rideId is interpolated into the path as given, and the request sends an empty JSON object as
     * its body with ApiClient's JSON media type.
     */
    suspend fun retryUpload(rideId: String): StravaUploadQueuedResponse {
        val wire =
            api
                .execute(
                    "POST",
                    "/api/v1/strava/upload/$rideId",
                    "{}".toRequestBody(ApiClient.JSON_MEDIA_TYPE),
                ).body
        return wireJson.decodeFromString(StravaUploadQueuedResponse.serializer(), wire)
    }
}
