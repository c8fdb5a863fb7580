/*
 * Runs one ride upload and reports the result as a RideUploadOutcome rather than throwing:
 * body-building and request errors become Failed, NotLoggedInException becomes LoggedOut, and an
 * undecodable reply still counts as Success.
 */
package com.evnofen.indore.recording

import com.evnofen.indore.core.wire.RideUploadResponse
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.NotLoggedInException

class RideUploader(private val api: ApiClient) : RideUploadClient {
    override suspend fun upload(request: RideUploadRequest): RideUploadOutcome {
        val body = try {
            buildRideUploadBody(request)
        } catch (e: Exception) {
            return RideUploadOutcome.Failed
        }
        val response = try {
            api.execute("POST", "/api/v1/rides", body)
        } catch (e: NotLoggedInException) {
            return RideUploadOutcome.LoggedOut
        } catch (e: Exception) {
            return RideUploadOutcome.Failed
        }
        return try {
            // If the body doesn't decode as RideUploadResponse, fall back to a minimal one so the
            // ride still counts as uploaded.
            val decoded = try {
                wireJson.decodeFromString(RideUploadResponse.serializer(), response.body)
            } catch (e: Exception) {
                // The placeholder's startedAt uses the same isoInstant formatting as the uploaded
                // form field.
                RideUploadResponse(
                    id = "unknown",
                    duration = request.durationSeconds,
                    startedAt = isoInstant(request.startedAtEpochMs),
                )
            }
            RideUploadOutcome.Success(decoded)
        } catch (e: NotLoggedInException) {
            RideUploadOutcome.LoggedOut
        } catch (e: Exception) {
            RideUploadOutcome.Failed
        }
    }
}
