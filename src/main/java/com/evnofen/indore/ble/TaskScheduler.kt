package com.evnofen.indore.ble

/**
 * Schedules a delayed, cancellable task.
 */
interface TaskScheduler {
    /**
     * Runs action after delaySeconds unless the returned task is cancelled first.
     */
    fun schedule(delaySeconds: Double, action: () -> Unit): DelayedTask
}
