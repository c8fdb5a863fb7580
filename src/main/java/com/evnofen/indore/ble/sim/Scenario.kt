package com.evnofen.indore.ble.sim

/**
 * A test flow: a sequence of steps + the expectations to verify.
 */
data class Scenario(
    val id: String,
    val name: String,
    val steps: List<ScenarioStep>,
    val expectations: List<Expectation>,
)
