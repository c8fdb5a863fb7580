package com.evnofen.indore.recording

/**
 * The recording screen's upload seam: upload one [RideUploadRequest] and report the
 * [RideUploadOutcome].
 */
interface RideUploadClient {
    /**
     * Suspends for the network call. The outcome tells a logged-out user apart from other
     * failures.
     */
    suspend fun upload(request: RideUploadRequest): RideUploadOutcome
}
