package com.evnofen.indore.ui.shell

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the opening flag whenever a Strava status arrives, and marks Strava as connected when
 * the status reports success.
 */
private class StravaFlowCollector(
    private val stravaOpening: MutableState<Boolean>,
    private val stravaConnected: MutableState<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // A false status still ends the opening state but never clears an earlier connection.
        stravaOpening.value = false
        if (value) stravaConnected.value = true
    }
}
