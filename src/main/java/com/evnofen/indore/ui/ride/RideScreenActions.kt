package com.evnofen.indore.ui.ride

/**
 * Bundles the ride screen callbacks into a single value.
 */
data class RideScreenActions(
    val onStop: () -> Unit,
    val onSkip: () -> Unit,
    val onAdjustWatts: (deltaWatts: Int) -> Unit,
    val onNudgeResistance: (Boolean) -> Unit,
    val onToggleIntervalCountUp: () -> Unit,
)
