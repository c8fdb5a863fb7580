package com.evnofen.indore.ble.sim

/** One assertion to run against the scenario's [ScenarioContext]. */
class Expectation(
    val description: String,
    /** Returns null on pass, or a failure message. */
    val check: (ScenarioContext) -> String?,
)
