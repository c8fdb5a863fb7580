package com.evnofen.indore.core.clock

import android.os.SystemClock

/** The real clock, backed by [SystemClock.elapsedRealtime] (boot-relative,
 *  immune to wall-clock changes). */
object AndroidMonotonicClock : MonotonicClock {
    /**
     * Milliseconds become fractional seconds, so sub-second precision is kept.
     */
    override fun nowSeconds(): Double = SystemClock.elapsedRealtime() / 1000.0
}
