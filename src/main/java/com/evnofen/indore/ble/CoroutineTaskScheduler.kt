package com.evnofen.indore.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Android [TaskScheduler]: runs the action on [scope] after [delaySeconds]
 * via a coroutine `delay`.
 */
class CoroutineTaskScheduler(private val scope: CoroutineScope) : TaskScheduler {

    override fun schedule(delaySeconds: Double, action: () -> Unit): DelayedTask {
        val job = scope.launch {
            delay((delaySeconds * 1000).toLong())
            action()
        }
        // Job.cancel() is already idempotent.
        return DelayedTask { job.cancel() }
    }
}
