package com.evnofen.indore.relay

import com.evnofen.indore.net.ApiClient

/**
 * Relay streaming.
 *
 * Streams compact ride telemetry to POST /api/v1/ride-stream.
 */
interface RelayTransport {
    /** Post one snapshot. */
    suspend fun post(jsonBody: String)

    companion object {
        const val RIDE_STREAM_PATH = "/api/v1/ride-stream"

        /**
         * API-client default. Forwards the body through ApiClient.execute.
         */
        fun apiTransport(api: ApiClient): RelayTransport = object : RelayTransport {
            // jsonBody is sent as given: already-serialized JSON, with nothing added around it.
            override suspend fun post(jsonBody: String) {
                // The execute result is discarded, so a failed post reaches the caller only as a
                // thrown exception.
                api.execute(
                    method = "POST",
                    path = RIDE_STREAM_PATH,
                    body = api.jsonBody(jsonBody),
                )
            }
        }
    }
}
