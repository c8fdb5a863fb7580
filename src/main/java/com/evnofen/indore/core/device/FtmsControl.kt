package com.evnofen.indore.core.device

import kotlin.math.roundToInt

/**
 * FTMS control point protocol wire format. Op codes are the FTMS spec
 * identifiers.
 */
object FtmsControl {
    // Control point opcodes (Fitness Machine Control Point spec)
    const val OP_REQUEST_CONTROL: Int = 0x00
    /**
     * Opcodes are single-byte FTMS spec values and must not be renumbered.
     */
    const val OP_RESET: Int = 0x01
    const val OP_SET_TARGET_RESISTANCE: Int = 0x04
    const val OP_SET_TARGET_POWER: Int = 0x05
    const val OP_SET_SIM_PARAMS: Int = 0x11

    // Response result codes
    const val RESULT_SUCCESS: Int = 0x01
    /**
     * Success is 0x01, not zero, so a zero result code does not mean success.
     */
    const val RESULT_NOT_SUPPORTED: Int = 0x02
    const val RESULT_INVALID_PARAM: Int = 0x03
    const val RESULT_FAILED: Int = 0x04
    const val RESULT_NO_PERMISSION: Int = 0x05

    const val CONTROL_REQUEST_MAX_RETRIES = 2
    /**
     * Seconds as a Double, so 0.5 is 500 ms; scale it before any millisecond-based wait.
     */
    const val CONTROL_RETRY_DELAY_SECONDS = 0.5
    const val CONTROL_REQUEST_BACKOFF_SECONDS = 3.0

    /** Self-healing watchdog cap: bounded recovery cycles per session. */
    const val MAX_SELF_HEAL_CYCLES = 5

    // Level-mode resistance: FTMS clients speak a 0…RESISTANCE_LEVEL_CEILING
    // value scaled by 10 to the 0.1 resistance-level unit.
    const val RESISTANCE_LEVEL_CEILING = 25.5

    /** Map a 0…ceiling client-level value to the FTMS 0…255 (0.1 level unit) wire payload. */
    fun encodeResistancePayload(level: Double): Int =
        (level.coerceIn(0.0, RESISTANCE_LEVEL_CEILING) * 10).roundToInt().coerceIn(0, 255)
}
