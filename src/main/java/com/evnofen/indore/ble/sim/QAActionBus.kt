package com.evnofen.indore.ble.sim

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Bus of [QAAction]s. `dispatch` never suspends: with no replay and a 64-slot buffer,
 * an action that does not fit in the buffer is dropped.
 */
class QAActionBus {
    private val _actions = MutableSharedFlow<QAAction>(replay = 0, extraBufferCapacity = 64)
    val actions: SharedFlow<QAAction> = _actions

    fun dispatch(action: QAAction) {
        // tryEmit's result is ignored, so a dropped action, or one sent with no collector, is lost
        // silently.
        _actions.tryEmit(action)
    }
}
