/*
 * Wraps the server's ride endpoints. Each method builds one request through the shared ApiClient,
 * sends it with execute or executeBytes, and decodes any JSON reply with wireJson. The class keeps
 * no state of its own beyond the client, so its calls may be made in any order. The POST and
 * DELETE methods decode the reply as OkResponse and then discard it, so a body that is not a valid
 * OkResponse surfaces as a decoding exception.
 */
package com.evnofen.indore.data

import com.evnofen.indore.core.wire.AnalyzeResponse
import com.evnofen.indore.core.wire.OkResponse
import com.evnofen.indore.core.wire.RideEventDto
import com.evnofen.indore.core.wire.RideEventsBatchRequest
import com.evnofen.indore.core.wire.RideFeedbackRequest
import com.evnofen.indore.core.wire.RideListItemResponse
import com.evnofen.indore.core.wire.TrainerTelemetryRequest
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.ApiException
import com.evnofen.indore.net.NotLoggedInException
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.RequestBody.Companion.toRequestBody

class RideRepository(private val api: ApiClient) {

    /**
     * Only this call passes authenticated = true explicitly. The reply body must be a JSON array
     * and is decoded element by element into RideListItemResponse.
     */
    suspend fun list(): List<RideListItemResponse> =
        wireJson.decodeFromString(
            ListSerializer(RideListItemResponse.serializer()),
            api.execute("GET", "/api/v1/rides", authenticated = true).body,
        )

    @Throws(ApiException::class, NotLoggedInException::class)
    suspend fun downloadFit(rideId: String): ByteArray =
        api.executeBytes("/api/v1/rides/$rideId/fit")

    suspend fun analyze(rideId: String): AnalyzeResponse {
        // The POST is sent with an empty JSON object as its body, because the request carries
        // nothing beyond the ride id in the path.
        val body = "{}".toRequestBody(ApiClient.JSON_MEDIA_TYPE)
        return wireJson.decodeFromString(
            AnalyzeResponse.serializer(),
            api.execute("POST", "/api/v1/rides/$rideId/analyze", body).body,
        )
    }

    /**
     * The plain feedback string is wrapped in a RideFeedbackRequest before being serialised.
     */
    suspend fun sendFeedback(rideId: String, feedback: String) {
        wireJson.decodeFromString(
            OkResponse.serializer(),
            api.execute(
                "POST",
                "/api/v1/rides/$rideId/feedback",
                api.jsonBody(wireJson.encodeToString(RideFeedbackRequest.serializer(), RideFeedbackRequest(feedback))),
            ).body,
        )
    }

    /**
     * The whole list goes out as one batch. An empty list still makes a request, carrying an empty
     * events array.
     */
    suspend fun sendEvents(rideId: String, events: List<RideEventDto>) {
        wireJson.decodeFromString(
            OkResponse.serializer(),
            api.execute(
                "POST",
                "/api/v1/rides/$rideId/events",
                api.jsonBody(
                    wireJson.encodeToString(RideEventsBatchRequest.serializer(), RideEventsBatchRequest(events)),
                ),
            ).body,
        )
    }

    /** Sends trainer telemetry to the server. */
    suspend fun sendTelemetry(rideId: String, telemetry: TrainerTelemetryRequest) {
        wireJson.decodeFromString(
            OkResponse.serializer(),
            api.execute(
                "POST",
                "/api/v1/rides/$rideId/telemetry",
                api.jsonBody(wireJson.encodeToString(TrainerTelemetryRequest.serializer(), telemetry)),
            ).body,
        )
    }

    /** Deletes the ride on the server. */
    suspend fun deleteServerRide(rideId: String) {
        // The DELETE has no request body.
        wireJson.decodeFromString(
            OkResponse.serializer(),
            api.execute("DELETE", "/api/v1/rides/$rideId").body,
        )
    }
}
