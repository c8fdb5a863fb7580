/*
 * Holds optional trainer connection telemetry for serialization; every field defaults to null, so
 * callers may fill any subset.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, decoding input that lacks a key yields null for that field.
 */
@Serializable
data class TrainerTelemetryRequest(
    val trainerManufacturer: String? = null,
    val trainerModel: String? = null,
    val ftmsFeatures: String? = null,
    val ergResponseMs: Int? = null,
    val disconnectCount: Int? = null,
    val avgPowerNoise: Double? = null,
    val connectionDurationSec: Int? = null,
    val firmwareVersion: String? = null,
)
