package com.evnofen.indore.core.model

/** Shared ride constants. */
object RideConstants {
    const val COUNTDOWN_SECONDS = 3
    const val FTP_CONVERSION_FALLBACK_WATTS = 250
    const val WARMUP_START_PCT = 45.0
    /**
     * The cooldown start is above its end, so it goes down from 65 to 50.
     */
    const val COOLDOWN_START_PCT = 65.0
    const val COOLDOWN_END_PCT = 50.0
    const val WARMUP_LABEL = "Warmup"
    const val COOLDOWN_LABEL = "Cooldown"
    const val CATCH_UP_DRAIN_LIMIT = 256
    /** Tick gaps longer than this are logged as suspension. */
    const val SUSPENSION_GAP_LOG_THRESHOLD_SECONDS = 3.0

    /** Base-ride extension threshold: one hour. */
    const val BASE_RIDE_EXTENSION_THRESHOLD_SECONDS = 60 * 60
}
