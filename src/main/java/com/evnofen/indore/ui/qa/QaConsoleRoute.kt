package com.evnofen.indore.ui.qa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.evnofen.indore.AppGraph
import kotlin.math.floor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hidden QA console route.
 *
 * Binds [QaConsole] to the app graph: sim mode toggle, scenario runner,
 * ride pause/resume, the backend debug-log toggle, password login and the
 * API base URL override.
 *
 * The ride state is shown as a short human-readable summary
 * (phase/elapsed/interval/target/zone/countdown/running).
 *
 * The debug log tail is a 1Hz poll of the debug log's buffer snapshot,
 * keeping only the last 50 lines.
 */
@Composable
fun QaConsoleRoute(graph: AppGraph) {
    val scope = rememberCoroutineScope()

    // Until the settings flow first emits, the toggle shows graph.simModeActive.
    val simModeEnabled by graph.settings.simModeEnabledFlow(false)
        .collectAsState(initial = graph.simModeActive)
    val apiBaseUrlOverride by graph.settings.apiBaseUrlOverride.collectAsState(initial = null)
    val rideState by graph.rideController.rideState.collectAsState()
    val phase by graph.rideController.phase.collectAsState()

    // Local mirror of the debug-log toggle, updated optimistically on toggle.
    var debugLogEnabled by remember { mutableStateOf(graph.debugLog.isEnabled) }

    // Cancelled when this route leaves composition, so polling stops with it. Fewer than 50
    // buffered lines are shown in full, and an empty buffer shows an empty tail.
    val logTail by produceState<List<String>>(initialValue = emptyList()) {
        while (true) {
            value = graph.debugLog.bufferSnapshot().takeLast(50)
            delay(1000)
        }
    }

    val state = QaConsoleState(
        simEnabled = simModeEnabled,
        scenarios = graph.scenarioLibrary.map { it.name },
        engineStateLines = listOf(
            "phase = $phase",
            // Whole seconds, rounded down.
            "elapsed = ${floor(rideState.liveRideElapsed).toInt()}s",
            "interval = ${rideState.currentInterval?.label ?: "—"} (#${rideState.displayIntervalIndex})",
            "target = ${rideState.targetPowerWatts?.let { "$it W" } ?: "—"}  zone=${rideState.zoneColorWire ?: "—"}",
            "countdown = ${rideState.countdownSeconds?.toString() ?: "—"}  running=${rideState.isRunning}",
        ),
        debugLogEnabled = debugLogEnabled,
        logTail = logTail,
        apiBaseUrl = apiBaseUrlOverride.orEmpty(),
    )

    // Keyed on scope and graph, so each handler keeps the same instance across recompositions.
    val onSimModeChange = remember<(Boolean) -> Unit>(scope, graph) {
        { enabled -> scope.launch { graph.settings.setSimModeEnabled(enabled) } }
    }
    val onRunScenario = remember<(String) -> Unit>(scope, graph) {
        { name ->
            val scenario = graph.scenarioLibrary.firstOrNull { it.name == name }
            // Does nothing when the name matches no scenario or no runner exists.
            val runner = graph.scenarioRunner
            if (scenario != null && runner != null) {
                // Fire-and-forget; failures are ignored.
                scope.launch { runCatching { runner.run(scenario) } }
            }
        }
    }
    val onPause = remember<() -> Unit>(graph) { { graph.rideController.pause() } }
    val onResume = remember<() -> Unit>(graph) { { graph.rideController.resume() } }
    val onDebugLogChange = remember<(Boolean) -> Unit>(scope, graph) {
        { enabled ->
            debugLogEnabled = enabled
            // Best-effort `PUT /api/v1/debug-log`, then start or stop the
            // local debug log regardless of the request's outcome.
            scope.launch {
                runCatching {
                    graph.api.execute("PUT", "/api/v1/debug-log", graph.api.jsonBody("""{"enabled":$enabled}"""))
                }
                // Runs only after the request returns or fails. The toggle in the UI already
                // flipped above, so it doesn't wait on the network.
                if (enabled) graph.debugLog.start() else graph.debugLog.stop()
            }
        }
    }
    val onLogin = remember<(String, String) -> Unit>(scope, graph) {
        { email, password ->
            scope.launch {
                // Login failures are swallowed, and this route gives no feedback.
                runCatching { graph.authManager.loginWithPassword(email, password) }
            }
        }
    }
    // A blank or whitespace-only entry stores null, clearing the override. A null override shows
    // as an empty field through orEmpty().
    val onBaseUrlChange = remember<(String) -> Unit>(scope, graph) {
        { url -> scope.launch { graph.settings.setApiBaseUrlOverride(url.ifBlank { null }) } }
    }

    QaConsole(
        state = state,
        onSimModeChange = onSimModeChange,
        onRunScenario = onRunScenario,
        onPause = onPause,
        onResume = onResume,
        onDebugLogChange = onDebugLogChange,
        onLogin = onLogin,
        onBaseUrlChange = onBaseUrlChange,
    )
}
