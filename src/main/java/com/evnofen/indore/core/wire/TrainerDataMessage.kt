/*
 * Defines one serializable message holding a snapshot of ride values: readings, targets, energy,
 * countdown, route position and segment progress, tagged by a type field that defaults to
 * trainer_data.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Only elapsedSeconds has no default, so building or decoding this message requires it. Every
 * other field is nullable and defaults to null, so a sender can fill in just the readings it has,
 * such as power without heart rate.
 */
@Serializable
data class TrainerDataMessage(
    val type: String = "trainer_data",
    val power: Int? = null,
    val cadence: Double? = null,
    val heartRate: Int? = null,
    val speed: Double? = null,
    val targetPower: Int? = null,
    val targetPct: Double? = null,
    val ftp: Int? = null,
    val fthr: Int? = null,
    val heartRateStale: Boolean? = null,
    val zoneColor: String? = null,
    val elapsedSeconds: Int,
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
    val routeDistanceMeters: Double? = null,
    val routeGradePct: Double? = null,
    val routeElevation: Double? = null,
    val routeLat: Double? = null,
    val routeLon: Double? = null,
    val routeTotalDistance: Double? = null,
    val segmentName: String? = null,
    val segmentState: String? = null,
    val segmentProgress: Double? = null
)
