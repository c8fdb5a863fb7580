package com.evnofen.indore.ui.ride

/**
 * Display values for one ride summary; nullable metrics may be absent, and data-class equality
 * compares every field, including list contents.
 */
data class RideSummaryData(
    val weekday: String,
    val monthDay: String,
    val year: String,
    val rideId: String,
    val isSummaryMode: Boolean,
    val totalTimeSeconds: Int,
    val timeOfDay: String,
    val aiDescription: String?,
    val summaryGenerating: Boolean,
    val avgPower: Int?,
    val np: Int?,
    val maxPower: Int?,
    val isPowerFree: Boolean,
    val avgHr: Int?,
    val cadence: Int?,
    val energyKj: Int?,
    val tss: Int?,
    val intensityFactor: Double?,
    val zones: List<ZoneSlice>,
    val trainerName: String?,
    val powerChart: List<Int>,
    val wasSuggested: Boolean,
    val backendRideId: String?,
    /** Seconds ridden with cadence. */
    val timeCadence: Int,
    /** Seconds ridden with power. */
    val timePower: Int,
) {
    /** The distance card's line: an indoor ride goes nowhere, so its stable congrats message. */
    val distanceLabel: String get() = CongratsMessages.forRideId(rideId)
}
