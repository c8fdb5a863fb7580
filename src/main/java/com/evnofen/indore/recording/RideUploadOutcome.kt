package com.evnofen.indore.recording

import com.evnofen.indore.core.wire.RideUploadResponse

/** The result of one upload attempt. */
sealed interface RideUploadOutcome {
    /**
     * Also returned with a placeholder response when the server reply does not decode.
     */
    data class Success(val response: RideUploadResponse) : RideUploadOutcome

    /** The API reported that the user is not logged in. */
    data object LoggedOut : RideUploadOutcome

    /** Any other network / server error. */
    data object Failed : RideUploadOutcome
}
