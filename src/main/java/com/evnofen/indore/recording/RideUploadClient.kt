package com.evnofen.indore.recording

/** Transport seam for RideUploadManager. */
interface RideUploadClient {
    /**
     * The manager leaves a ride's status unchanged on LoggedOut.
     */
    suspend fun upload(request: RideUploadRequest): RideUploadOutcome
}
