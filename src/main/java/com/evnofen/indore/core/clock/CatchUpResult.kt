package com.evnofen.indore.core.clock

/**
 * Result of a catch-up call: the elapsed time after the jump and how far
 * it moved since the previous catch-up.
 */
data class CatchUpResult(
    /** Total elapsed seconds after the jump. */
    val elapsed: Double,
    /** Seconds advanced since the previous catch-up (0 on the first one). */
    val gapSeconds: Double,
)
