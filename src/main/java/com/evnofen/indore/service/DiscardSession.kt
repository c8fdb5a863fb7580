package com.evnofen.indore.service

/**
 * Discard path — stops the debug log, clears the active ride (failures ignored) and discards the recording.
 */
internal suspend fun RideSessionController.discardSession() {
    debugLog.stop()
    // A failed clear must not prevent the recording discard below.
    runCatching { activeRide.clear() }
    recorder.discard()
}
