package com.evnofen.indore.core.model

/** Whether a ride targets power or heart rate. */
enum class RideMode {
    POWER,
    HR,
}
