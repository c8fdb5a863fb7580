package com.evnofen.indore.core.device

import kotlinx.coroutines.flow.StateFlow

/**
 * Control surface the engine talks to; the engine only streams "what should
 * the trainer do".
 */
interface TrainerControl {
    val controlState: StateFlow<ControlState>
    val supportsErg: Boolean
    val supportsResistance: Boolean

    /** True when the trainer accepts simulation params. */
    val supportsSimulation: Boolean

    /**
     * Read controlState for the outcome; NOT_SUPPORTED means control was not granted.
     */
    fun requestControl()

    fun setTargetPower(watts: Int)

    /** `ftmsLevel` is on the FTMS 0…25.5 client-level scale. */
    fun setResistanceLevel(ftmsLevel: Double)

    /** Re-send the desired target power. */
    fun resyncTargetPower(skipWriteIfControlled: Boolean)

    /**
     * Null when no target is stored, such as after clearDesiredTarget.
     */
    val lastDesiredTargetPower: Int?

    fun clearDesiredTarget()

    /** Put the trainer back into a clean, idle state. */
    fun reset()
}
