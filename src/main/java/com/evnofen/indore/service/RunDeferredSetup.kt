package com.evnofen.indore.service

/**
 * Background step launched when a ride is started asynchronously.
 */
internal suspend fun RideSessionController.runDeferredSetup() {
    // No error handling here, so a failure propagates to the launching coroutine.
    deferredSetup()
}
