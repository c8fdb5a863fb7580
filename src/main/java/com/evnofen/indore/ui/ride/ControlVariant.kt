package com.evnofen.indore.ui.ride

/**
 * Bundle of everything that varies between control modes: label, current
 * value, allowed range and step size.
 */
internal data class ControlVariant(
    val label: String,
    val value: Int,
    val range: IntRange,
    val step: Int,
)
