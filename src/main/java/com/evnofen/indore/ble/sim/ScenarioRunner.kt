/*
 * Runs each scenario's steps in order against one shared context, then evaluates its expectations
 * against whatever that context recorded. Progress and the final outcome are published in a state
 * flow keyed by scenario id, so observers see a scenario move from running to passed or failed.
 * The sleep function is injectable, so waits can be skipped or shortened without changing step
 * handling.
 */
package com.evnofen.indore.ble.sim

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Drives scripted [Scenario]s against a [ScenarioContext], reporting live results. */
class ScenarioRunner(
    private val context: ScenarioContext,
    private val sleep: suspend (Double) -> Unit = { delay((it * 1000).toLong()) },
) {
    private val _results = MutableStateFlow<Map<String, ScenarioResult>>(emptyMap())
    val results: StateFlow<Map<String, ScenarioResult>> = _results

    suspend fun run(scenario: Scenario): ScenarioResult {
        // Clearing first means expectations only see observations recorded during this run.
        context.observations.clear()
        scenario.steps.forEachIndexed { i, step ->
            _results.update { it + (scenario.id to ScenarioResult.Running(i, scenario.steps.size)) }
            when (step) {
                is ScenarioStep.Action -> context.dispatch(step.action)
                is ScenarioStep.Wait -> sleep(step.seconds)
                is ScenarioStep.Run -> step.block(context)
            }
        }
        // A null from check means the expectation passed; any message becomes a failure of the
        // form "description: message".
        val failures = scenario.expectations.mapNotNull { expectation ->
            expectation.check(context)?.let { "${expectation.description}: $it" }
        }
        val result = if (failures.isEmpty()) ScenarioResult.Passed else ScenarioResult.Failed(failures)
        _results.update { it + (scenario.id to result) }
        return result
    }

    // Scenarios run one after another, each clearing the shared observations before it starts.
    suspend fun runAll(scenarios: List<Scenario>) { for (s in scenarios) run(s) }
}
