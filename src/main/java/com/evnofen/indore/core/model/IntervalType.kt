package com.evnofen.indore.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Interval shapes: a steady block, or a power ramp from `powerStartPct`
 * to `powerEndPct`.
 */
@Serializable
enum class IntervalType {
    /**
     * The serialized name is lowercase, separate from the Kotlin constant name.
     */
    @SerialName("steady")
    STEADY,

    @SerialName("ramp")
    RAMP,
}
