package com.evnofen.indore.relay

/**
 * Trainer and workout metrics carried into a relay snapshot.
 */
data class RelayTrainerContext(
    val elapsedSeconds: Int,
    val power: Int? = null,
    val cadence: Double? = null,
    val heartRate: Int? = null,
    val speed: Double? = null,
    val targetPowerWatts: Int? = null,
    val targetPct: Double? = null,
    val ftp: Int? = null,
    val fthr: Int? = null,
    val zoneColorWire: String? = null,
    val intervalElapsedSeconds: Int? = null,
    val intervalRemainingSeconds: Int? = null,
    val trainerPower: Int? = null,
    val pmPower: Int? = null,
    val powerMatchOffset: Int? = null,
    val kilojoules: Int? = null,
    val intervalKilojoules: Double? = null,
    val countdownSeconds: Int? = null,
    val countdownNextLabel: String? = null,
    val countdownNextPowerPct: Double? = null,
    val heartRateSignalBad: Boolean = false,
)
