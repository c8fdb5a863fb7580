/*
 * Holds the profile and account state as one flat kotlinx.serialization record. Zones stay as raw
 * JsonElement trees, left unparsed here, while subscription expiry is kept as an unparsed string.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so absent keys decode to it: an empty object yields canRide true,
 * powerSmoothing 3 and zero credits.
 */
@Serializable
data class ProfileResponse(
    val ftp: Int? = null,
    val fthr: Int? = null,
    val weightKg: Double? = null,
    val powerZones: JsonElement? = null,
    val hrZones: JsonElement? = null,
    val powerSmoothing: Int = 3,
    val overlayOpacity: Double = 0.85,
    val displayUnits: String = "watts",
    val stravaActivityTitle: String? = null,
    val resistanceIncrement: Int = 5,
    val ergLeadTime: Int = 3,
    val hapticsEnabled: Boolean = true,
    val telemetryEnabled: Boolean = true,
    val displayName: String? = null,
    val latCoarse: Double? = null,
    val lonCoarse: Double? = null,
    val onboardingCompleted: Boolean = false,
    val entitlements: List<String> = emptyList(),
    val spendableCredits: Int = 0,
    val shareableCredits: Int = 0,
    val uncelebratedClaims: Int = 0,
    val subscriptionActive: Boolean = false,
    val subscriptionExpiresAt: String? = null,
    val canRide: Boolean = true,
)
