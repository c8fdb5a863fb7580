package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Countdown message. */
@Serializable
data class CountdownMessage(
    val type: String = "countdown",
    val seconds: Int,
    val nextLabel: String? = null,
    val nextPowerPct: Double? = null,
)
