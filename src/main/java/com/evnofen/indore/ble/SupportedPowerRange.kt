/*
 * Holds minimum and maximum watts with a step, without any validation.
 */
package com.evnofen.indore.ble

data class SupportedPowerRange(
    val minWatts: Int,
    val maxWatts: Int,
    val stepWatts: Int,
)
