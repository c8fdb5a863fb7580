package com.evnofen.indore.core.clock

/**
 * Monotonic time source. A seam over the real clock so [RideClock] can be
 * driven by a fake clock in tests.
 */
interface MonotonicClock {
    /** Monotonic seconds since some fixed origin. Must never go backwards. */
    fun nowSeconds(): Double
}
