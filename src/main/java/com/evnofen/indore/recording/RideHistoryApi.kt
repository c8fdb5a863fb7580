package com.evnofen.indore.recording

import com.evnofen.indore.core.wire.RideListItemResponse

/**
 * Reads the user's previously-uploaded rides from the backend and downloads the original FIT
 * bytes. Returns null on any failure.
 */
interface RideHistoryApi {
    /** The uploaded rides. Null on failure. */
    suspend fun listRides(): List<RideListItemResponse>?

    /** The original FIT file bytes for a ride. Null on failure. */
    suspend fun fetchFit(rideId: String): ByteArray?
}
