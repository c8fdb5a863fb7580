/*
 * Runs the "Mid-ride scrub" scenario from the QA console on a signed-in sim-mode AppGraph. It
 * checks that the scenario drives a ride to completion and records Passed under "scrub.mid". The
 * graph is built at construction with one credit, a fetched profile and the QA action collector
 * started. The test then advances the compose main clock so the scenario's waits elapse.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.evnofen.indore.AppGraph
import com.evnofen.indore.ComponentActivityHost
import com.evnofen.indore.ble.sim.ScenarioResult
import com.evnofen.indore.core.model.RidePhase
import com.evnofen.indore.signedInSimGraph
import com.evnofen.indore.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The QA console on an AppGraph built in sim mode, signed in to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class QaConsoleTest {
    @get:Rule(order = 0)
    val host = ComponentActivityHost()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val email = "rider@indore.test"
    /**
     * The single credit lets the scenario's ride start past the credit gate.
     */
    private val server = StubServer().start().also { it.addAccount(email, "secret"); it.grantCredits(email, 1) }
    private val graph = signedInSimGraph(server, email).also {
        runBlocking { it.profileRepository.fetch() }
        it.startQaActionCollector()
    }

    @After
    fun close() {
        graph.database.close()
        server.stop()
    }

    private fun await(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    @Test
    fun runningAScenarioDrivesARideAndReportsItsExpectations() {
        compose.setContent { QaConsoleRoute(graph) }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Mid-ride scrub"))
        // The Run button on the scenario's own row.
        val row = compose.onNodeWithText("Mid-ride scrub").fetchSemanticsNode().boundsInRoot.center.y
        val runs = compose.onAllNodesWithText("Run")
        runs[runs.fetchSemanticsNodes().indexOfFirst { row in it.boundsInRoot.top..it.boundsInRoot.bottom }].performClick()
        // RIDING shows that the scenario's start reached the controller.
        await { graph.rideController.phase.value == RidePhase.RIDING }
        // The scenario's waits run on the console's clock.
        compose.mainClock.advanceTimeBy(30_000)
        // Waits for at least 120 seconds of ride time before the clock is pushed further for the
        // scenario's remaining waits.
        await { graph.rideController.rideState.value.liveRideElapsed >= 120.0 }
        compose.mainClock.advanceTimeBy(5_000)
        // results is keyed by scenario id. The test waits for the entry to leave Running, then
        // requires Passed.
        await { graph.scenarioRunner!!.results.value["scrub.mid"] !is ScenarioResult.Running }
        assertEquals(ScenarioResult.Passed, graph.scenarioRunner!!.results.value["scrub.mid"])
        // performScrollToNode fails if no node shows "phase = FINISHED", so this checks that the
        // console lists that expectation.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("phase = FINISHED"))
    }
}
