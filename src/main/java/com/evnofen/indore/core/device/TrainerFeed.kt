package com.evnofen.indore.core.device

import com.evnofen.indore.core.model.TrainerData
import kotlinx.coroutines.flow.StateFlow

/**
 * Trainer-side telemetry the engine and UI consume.
 */
interface TrainerFeed {
    /**
     * Holds the latest trainer sample; lastPacketAtSeconds shows whether it is fresh.
     */
    val trainerData: StateFlow<TrainerData?>
    val smoothedPower: StateFlow<Int?>
    val connectionState: StateFlow<ConnectionState>
    /** Time in seconds of the newest packet, or null before the first packet. */
    val lastPacketAtSeconds: Double?
    /** Fired on every packet. */
    var onPacket: (() -> Unit)?
}
