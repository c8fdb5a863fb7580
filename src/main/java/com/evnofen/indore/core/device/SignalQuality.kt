package com.evnofen.indore.core.device

/**
 * Signal-quality thresholds used by the heart-rate feed.
 */
object SignalQuality {
    const val HR_STALE_AFTER_SECONDS = 10.0

    /** Legacy 5 s window kept as the default for [HeartRateFeed.isStale]. */
    const val HR_LEGACY_STALE_AFTER_SECONDS = 5.0

    /**
     * The frozen check spans 60 s, six times the 10 s stale window.
     */
    const val HR_FROZEN_AFTER_SECONDS = 60.0

    const val POWER_MATCH_GAP_SECONDS = 3.0
}
