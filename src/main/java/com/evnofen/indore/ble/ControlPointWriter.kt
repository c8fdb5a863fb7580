package com.evnofen.indore.ble

/**
 * Narrow write surface used to send control-point commands.
 */
interface ControlPointWriter {
    /** Enqueue [payload] for [coalesceKey]. */
    fun write(payload: ByteArray, coalesceKey: String?)
}
