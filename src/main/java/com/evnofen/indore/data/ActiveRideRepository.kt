/*
 * Marks and unmarks the rider's active ride on the server. register sends a PUT with an empty
 * registration body and clear sends a DELETE to the same path. Each decodes the reply as an
 * acknowledgement.
 */
package com.evnofen.indore.data

import com.evnofen.indore.core.wire.ActiveRideAck
import com.evnofen.indore.core.wire.ActiveRideRegistration
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient

/**
 * Keeps no state of its own, so a repeated register call sends the same PUT again.
 */
class ActiveRideRepository(private val api: ApiClient) {

    /** Announce (or refresh) that the rider is on an active ride. */
    suspend fun register(): ActiveRideAck = wireJson.decodeFromString(
        ActiveRideAck.serializer(),
        api.execute(
            method = "PUT",
            path = "/api/v1/active-ride",
            api.jsonBody(wireJson.encodeToString(ActiveRideRegistration.serializer(), ActiveRideRegistration.empty)),
        ).body,
    )

    /** Drop the rider's active-ride announcement. */
    suspend fun clear(): ActiveRideAck = wireJson.decodeFromString(
        ActiveRideAck.serializer(),
        api.execute(
            method = "DELETE",
            path = "/api/v1/active-ride",
        ).body,
    )
}
