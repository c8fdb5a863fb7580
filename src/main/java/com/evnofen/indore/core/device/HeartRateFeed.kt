/*
 * Heart-rate source: ingest pushes readings into flows, and staleness checks judge how old the
 * signal is.
 */
package com.evnofen.indore.core.device

import kotlinx.coroutines.flow.StateFlow

interface HeartRateFeed {
    val heartRate: StateFlow<Int>
    val connectionState: StateFlow<ConnectionState>
    fun ingest(bpm: Int)
    /**
     * Defaults to the 5 s window, shorter than isSignalBad's 10 s.
     */
    fun isStale(afterSeconds: Double = SignalQuality.HR_LEGACY_STALE_AFTER_SECONDS): Boolean
    fun isSignalBad(
        staleAfterSeconds: Double = SignalQuality.HR_STALE_AFTER_SECONDS,
        frozenAfterSeconds: Double = SignalQuality.HR_FROZEN_AFTER_SECONDS,
    ): Boolean

    fun teardown()
}
