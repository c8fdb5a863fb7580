/*
 * Holds one zone row of a ride summary, built by RideSummaryMapper.timeInZone.
 */
package com.evnofen.indore.ui.ride

/**
 * Percents across one timeInZone result always sum to 100.
 */
data class ZoneSlice(
    val label: String,
    val name: String,
    val timeSeconds: Int,
    val percent: Int,
    val colorHex: String,
)
