/*
 * Implements RideHistoryApi on top of ApiClient: rides are listed through an authenticated GET
 * whose body is decoded as JSON, and FIT bytes are fetched by ride id. Any exception from a call
 * or from decoding becomes null.
 */
package com.evnofen.indore.recording

import com.evnofen.indore.core.wire.RideListItemResponse
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient
import kotlinx.serialization.builtins.ListSerializer

/**
 * REST-backed [RideHistoryApi]. Network / auth / parse failures are swallowed to null.
 */
class ApiRideHistoryApi(private val api: ApiClient) : RideHistoryApi {

    override suspend fun listRides(): List<RideListItemResponse>? = try {
        val resp = api.execute("GET", "/api/v1/rides", authenticated = true)
        // A body that is not a JSON list of RideListItemResponse throws here, so the method
        // returns null.
        wireJson.decodeFromString(ListSerializer(RideListItemResponse.serializer()), resp.body)
    } catch (_: Exception) {
        null
    }

    override suspend fun fetchFit(rideId: String): ByteArray? = try {
        api.executeBytes("/api/v1/rides/$rideId/fit")
    } catch (_: Exception) {
        null
    }
}
