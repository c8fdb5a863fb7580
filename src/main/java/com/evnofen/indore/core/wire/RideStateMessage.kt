/*
 * Serializable ride-state message; type defaults to "ride_state", so callers usually set only
 * state.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Wire format of a ride-state change.
 */
@Serializable
data class RideStateMessage(
    val type: String = "ride_state",
    val state: String,
) {
    /**
     * Nothing restricts state to these values.
     */
    companion object {
        const val STARTED = "started"
        const val PAUSED = "paused"
        const val RESUMED = "resumed"
        const val STOPPED = "stopped"
    }
}
