package com.evnofen.indore.ble

/** Resistance range reported by the trainer: lower bound, upper bound and increment. */
data class SupportedResistanceRange(val min: Double, val max: Double, val step: Double)
