package com.evnofen.indore.ble.sim

/**
 * Outcome of a scenario run.
 *
 * - [Running] — run in progress at `stepIndex` of `stepCount`.
 * - [Passed] — the scenario passed.
 * - [Failed] — the scenario failed, with the reasons.
 */
sealed interface ScenarioResult {
    data class Running(
        val stepIndex: Int,
        val stepCount: Int,
    ) : ScenarioResult

    data object Passed : ScenarioResult

    /**
     * Nothing here requires reasons to be non-empty; an empty list is still a failure.
     */
    data class Failed(
        val reasons: List<String>,
    ) : ScenarioResult
}
