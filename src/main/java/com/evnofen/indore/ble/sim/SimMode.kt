package com.evnofen.indore.ble.sim

/** Detects the simulator mode (real hardware when false). */
object SimMode {
    @Volatile private var enabled: Boolean? = null

    val isActive: Boolean
        get() {
            // Falls back to the environment flag once and caches the result.
            val override = enabled
            // Once decided, by enable() or by the first read, the value never changes.
            if (override != null) return override
            // Only exactly "1" enables. The result is cached, so a later enable() has no effect.
            val envFlag = System.getenv("INDORE_SIM_MODE") == "1"
            enabled = envFlag
            return envFlag
        }

    /** Force-enables the simulator unless the mode has already been decided. */
    fun enable() {
        if (enabled == null) enabled = true
    }
}
