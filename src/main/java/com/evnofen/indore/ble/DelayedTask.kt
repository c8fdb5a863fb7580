package com.evnofen.indore.ble

/**
 * A cancellable delayed callback.
 */
fun interface DelayedTask {
    /** Cancels the pending callback. */
    fun cancel()
}
