/*
 * Serializable wire payload for an interval change, carrying the interval's index, duration, start
 * and end power percentages, type and optional energy and heart-rate targets.
 */
package com.evnofen.indore.core.wire

import com.evnofen.indore.core.model.IntervalType
import kotlinx.serialization.Serializable

/**
 * Json in kotlinx.serialization omits default-valued fields unless encodeDefaults is enabled, so
 * that setting decides whether type, nulls and zeros appear on the wire.
 */
@Serializable
data class IntervalChangeMessage(
    val type:                  String = "interval_change",
    val index:                 Int,
    val label:                 String? = null,
    val durationSeconds:       Int,
    val powerStartPct:         Double,
    val powerEndPct:           Double,
    val intervalType:          IntervalType,
    val intervalElapsedSeconds: Int = 0,
    val kilojouleTarget:       Int? = null,
    val isVoiceInterval:       Boolean = false,
    // HR zone band lower/upper bounds in bpm.
    val hrTargetLowBpm:        Int? = null,
    val hrTargetHighBpm:       Int? = null
)
