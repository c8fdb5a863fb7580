package com.evnofen.indore.ui.ride

import com.evnofen.indore.core.model.RiderProfile

/**
 * Ride-gate decisions for the shared-credits economy, derived from [RiderProfile].
 */
object CreditsGate {

    /** Null profile: don't block. Otherwise block when the rider can't ride. */
    fun shouldBlock(profile: RiderProfile?): Boolean = profile != null && !profile.canRide

    /** Balance string for the credits row. */
    fun balanceLabel(profile: RiderProfile?): String = when {
        // A null profile shows a dash instead of a number.
        profile == null -> "—"
        // Subscribers see shareable credits, not spendable ones.
        profile.subscriptionActive -> "${profile.shareableCredits} to give"
        else -> profile.spendableCredits.toString()
    }
}
