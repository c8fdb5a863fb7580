package com.evnofen.indore.core.model

/**
 * HR-mode resistance trim, held in memory and changed by [nudge]/[reset].
 * The value is a percent in [0, 100]; [ftmsLevel] is that value divided by 4.
 */
class HRResistanceLevel {
    var value: Double = DEFAULT_VALUE
        private set

    fun nudge(by: Double) {
        // The value is clamped, so repeated nudges past either end stop at 0 or 100.
        value = (value + by).coerceIn(0.0, 100.0)
    }

    fun reset() {
        value = DEFAULT_VALUE
    }

    /** The FTMS resistance level [0.0, 25.0] for this value: value/4. */
    val ftmsLevel: Double get() = value / 4.0

    companion object {
        /**
         * The default of 30% maps to an ftmsLevel of 7.5.
         */
        const val DEFAULT_VALUE = 30.0
        const val NUDGE_STEP = 5.0
    }
}
