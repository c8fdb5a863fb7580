/*
 * Bundles the interval list, elapsed seconds, mode flags, optional thresholds and sample lists
 * into one value with read-only properties.
 */
package com.evnofen.indore.ui.components

import com.evnofen.indore.core.model.Interval

/**
 * Only the first five arguments are required; the rest default to false, null or empty lists.
 */
data class IntervalGraphData(
    val displayIntervals: List<Interval>,
    val elapsedSeconds: Double,
    val isSteadyPower: Boolean,
    val isSession: Boolean,
    val ftp: Int?,
    val isHrMode: Boolean = false,
    val fthr: Int? = null,
    val hrBandLowBpm: Int? = null,
    val hrBandHighBpm: Int? = null,
    val activeKjIntervalIndex: Int? = null,
    val powerSamples: List<Int?> = emptyList(),
    val hrSamples: List<Int?> = emptyList()
)
