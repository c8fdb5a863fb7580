package com.evnofen.indore.service

import com.evnofen.indore.core.model.Interval

/**
 * Normal finish — stops the recording with [forFit], publishes the stop result and refreshes the profile.
 * Clearing the active ride and refreshing the profile ignore failures.
 */
internal suspend fun RideSessionController.finishStop(forFit: List<Interval>?) {
    debugLog.stop()
    runCatching { activeRide.clear() }
    // Not wrapped, so a failure skips the profile refresh after the active ride is already
    // cleared.
    _lastStopResult.value = recorder.stop(forFit)
    runCatching { profile.refresh() }
}
