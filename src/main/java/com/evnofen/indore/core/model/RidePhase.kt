package com.evnofen.indore.core.model

/** Lifecycle phase of a ride. */
enum class RidePhase {
    IDLE,
    RIDING,
    PAUSED,
    FINISHED,
}
