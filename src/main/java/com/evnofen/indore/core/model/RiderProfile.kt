/*
 * Holds a rider's thresholds, trainer settings, onboarding, credit and subscription state as one
 * immutable value, with unset thresholds and weight left null.
 */
package com.evnofen.indore.core.model

/**
 * User-level rider state.
 */
data class RiderProfile(
    val ftp: Int? = null,
    val fthr: Int? = null,
    val weightKg: Double? = null,
    val displayName: String? = null,
    val resistanceIncrement: Int = 5,
    val ergLeadTime: Int = 3,
    val onboardingCompleted: Boolean = false,
    val entitlements: Set<String> = emptySet(),
    val spendableCredits: Int = 0,
    val shareableCredits: Int = 0,
    val uncelebratedClaims: Int = 0,
    val subscriptionActive: Boolean = false,
    val subscriptionExpiresAt: String? = null,
    val canRide: Boolean = true,
) {
    /**
     * Matches only the exact key "ride_suggestions", so the default empty set yields false.
     */
    val hasRideSuggestions: Boolean get() = entitlements.contains("ride_suggestions")
}
