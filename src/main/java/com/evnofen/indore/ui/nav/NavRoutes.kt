package com.evnofen.indore.ui.nav

import com.evnofen.indore.core.model.RidePhase

/**
 * Root routing rules, kept free of Compose.
 */
fun rootRoute(isLoggedIn: Boolean, onboardingCompleted: Boolean?): String? = when {
    // Login is checked first, so a logged-out user goes to LOGIN even while the onboarding flag is
    // still unknown.
    !isLoggedIn -> Routes.LOGIN
    // Returning no route here keeps a logged-in user from being sent to ONBOARDING before the flag
    // is known.
    onboardingCompleted == null -> null // still determining
    onboardingCompleted -> Routes.HOME
    else -> Routes.ONBOARDING
}

/**
 * The back action offered on the Ride screen for the given ride phase.
 */
fun rideBackAction(phase: RidePhase): RideBackAction = when (phase) {
    // Paused counts as in progress too, so back leaves the ride running.
    RidePhase.RIDING, RidePhase.PAUSED -> RideBackAction.BACKGROUND
    RidePhase.FINISHED -> RideBackAction.FINISH
    RidePhase.IDLE -> RideBackAction.DEFAULT
}

/**
 * Whether arriving at the ride route should present the pending summary;
 * only a finished ride has one.
 */
fun shouldPresentPendingSummary(phase: RidePhase): Boolean = phase == RidePhase.FINISHED

/**
 * The onboarding flag to route on: unknown (null) until either the cache has
 * been hydrated or the first fetch has resolved, then the cached value.
 */
fun onboardingFlagForRouting(
    cachedOnboardingCompleted: Boolean?,
    cacheHydrated: Boolean,
    firstFetchResolved: Boolean,
): Boolean? = if (!cacheHydrated && !firstFetchResolved) null else cachedOnboardingCompleted
