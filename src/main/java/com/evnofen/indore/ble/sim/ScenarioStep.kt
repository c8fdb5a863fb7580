/*
 * The three kinds of step a scenario runs: dispatch, timed pause, or custom code.
 */
package com.evnofen.indore.ble.sim

sealed interface ScenarioStep {
    data class Action(val action: QAAction) : ScenarioStep
    data class Wait(val seconds: Double) : ScenarioStep
    class Run(val block: suspend (ScenarioContext) -> Unit) : ScenarioStep
}
