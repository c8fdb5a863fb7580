package com.evnofen.indore.ble

import com.evnofen.indore.core.clock.MonotonicClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the last heart-rate reading from a Bluetooth HR strap (BLE HRM, 0x180D)
 * and offers helpers for staleness detection.
 *
 * [heartRate] emits 0 before any reading arrives (0 == "no valid value").
 * All time comes from the injected monotonic clock.
 */
class HeartRateIngest(private val clock: MonotonicClock) {

    private val _heartRate = MutableStateFlow(0)
    /** Latest heart rate in bpm. Emits 0 before any reading. */
    val heartRate: StateFlow<Int> = _heartRate

    private var lastUpdateAtSeconds: Double? = null
    private var lastChangeAtSeconds: Double? = null

    fun ingest(bpm: Int) {
        val now = clock.nowSeconds()
        // The null check makes the first reading count as a change, even when it equals the
        // initial 0.
        if (bpm != _heartRate.value || lastChangeAtSeconds == null) {
            lastChangeAtSeconds = now
        }
        _heartRate.value = bpm
        lastUpdateAtSeconds = now
    }

    /**
     * True iff the strap has been heard from and the silence has exceeded [afterSeconds].
     * Not an active watchdog: the caller polls.
     */
    fun isStale(afterSeconds: Double): Boolean =
        lastUpdateAtSeconds?.let { clock.nowSeconds() - it > afterSeconds } ?: false

    /**
     * True when readings have stopped for longer than [staleAfterSeconds], or the
     * value has not changed for longer than [frozenAfterSeconds].
     */
    fun isSignalBad(staleAfterSeconds: Double, frozenAfterSeconds: Double): Boolean {
        // Before the first reading both checks return false, so a strap that never sends is not
        // flagged. Example with limits 5 and 30: a steady 72 bpm sent every second turns bad after
        // 30 s, as frozen.
        val received = lastUpdateAtSeconds ?: return false
        val changed = lastChangeAtSeconds ?: return false
        val now = clock.nowSeconds()
        return now - received > staleAfterSeconds || now - changed > frozenAfterSeconds
    }

    fun teardown() {
        // This restores the pre-reading state, so staleness checks stay false until the next
        // ingest.
        _heartRate.value = 0
        lastUpdateAtSeconds = null
        lastChangeAtSeconds = null
    }
}
