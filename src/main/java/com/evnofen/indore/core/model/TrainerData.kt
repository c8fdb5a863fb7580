/*
 * Carries one timestamped trainer sample; each reading is nullable, so a missing value stays
 * distinct from zero.
 */
package com.evnofen.indore.core.model

/**
 * One sample of live trainer readings, taken at [timestampMillis].
 */
data class TrainerData(
    val timestampMillis: Long,
    val power: Int? = null,
    val cadence: Double? = null,
    val speed: Double? = null,
    val heartRate: Int? = null,
    val resistanceLevel: Int? = null,
) {
    companion object {
        /**
         * Sets power, cadence and speed to zero but leaves heart rate and resistance null.
         */
        fun zero(timestampMillis: Long) = TrainerData(
            timestampMillis = timestampMillis,
            power = 0,
            cadence = 0.0,
            speed = 0.0,
        )
    }
}
