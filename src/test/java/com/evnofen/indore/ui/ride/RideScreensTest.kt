/*
 * Drives the ride start UI under Robolectric against a sim-mode AppGraph signed in to a
 * StubServer. It covers the credit gate and link claim, a base ride adjusted on screen and stopped
 * into its summary, a summary retry after a failed upload, and the heart-rate ride preconditions.
 * showApp composes the start scaffold and switches between BaseRidePage and RideRoute on the
 * controller's phase. rideFor ticks the devices and the ride by hand, and waitFor idles the
 * composition between polls. Settings are cleared and rewritten before each graph is constructed.
 */
package com.evnofen.indore.ui.ride

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.AppGraph
import com.evnofen.indore.ComponentActivityHost
import com.evnofen.indore.ble.sim.SimDeviceCoordinator
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.model.RidePhase
import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.service.RideSetup
import com.evnofen.indore.settingsDataStore
import com.evnofen.indore.stubs.StubServer
import com.evnofen.indore.ui.theme.IndoreTheme
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Base and heart-rate rides started from the screen, in sim mode, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RideScreensTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** createComposeRule hosts its content in ComponentActivity, which the app manifest doesn't declare. */
    @get:Rule(order = 0)
    val host = ComponentActivityHost()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val server = StubServer().start()
    private val email = "rider@indore.test"
    private lateinit var graph: AppGraph
    private val ride get() = graph.rideController
    /**
     * Getters, because graph is only assigned in signIn; the cast relies on sim mode being set
     * before construction.
     */
    private val sim get() = graph.deviceCoordinator as SimDeviceCoordinator

    @Before
    fun signIn() = runBlocking {
        // Bluetooth and notification permissions are granted before any screen is shown, so
        // permission checks on the pages pass.
        shadowOf(ctx as Application).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
        )
        // Every test starts from empty settings, and only then are the server URL and sim mode
        // written.
        ctx.settingsDataStore.edit { it.clear() }
        SettingsStore(ctx.settingsDataStore).run {
            setApiBaseUrlOverride(server.baseUrl)
            setSimModeEnabled(true)
        }
        graph = AppGraph(ctx)
        server.addAccount(email, "secret")
        graph.authManager.loginWithPassword(email = email, password = "secret")
        graph.profileRepository.fetch()
        // JUnit needs a void @Before method, so ending the block with Unit makes runBlocking, and
        // signIn, return Unit instead of fetch's result.
        Unit
    }

    /** The database is left open: closing it while a ride's first write opens it deadlocks Room. */
    @After
    fun close() = server.stop()

    /** The ride start as IndoreRoot joins it: the scaffold around the base ride tab, the ride route once a ride runs. */
    private fun showApp() = compose.setContent {
        IndoreTheme {
            // A start reaches the controller only through onProceed, after whatever the scaffold
            // shows in between. The page reports its setup through onSetup.
            RideStartScaffold(graph = graph, onProceed = { ride.startRide(it) }) { onSetup ->
                val phase by ride.phase.collectAsState()
                // The page shows only while IDLE. Any other phase, FINISHED included, shows the
                // ride route, which is where the tests find the summary.
                if (phase == RidePhase.IDLE) BaseRidePage(graph = graph, onStart = onSetup)
                else RideRoute(graph = graph, onExitHome = {})
            }
        }
    }

    /** Credits granted by the test and an FTP, without FTHR; the battery prompt already seen. */
    private fun paidRider() = runBlocking {
        server.grantCredits(email, 1)
        // No fthr is set, so the heart-rate test first sees the request to set one.
        graph.profileRepository.update(ProfileUpdateRequest(ftp = 200))
        graph.settings.setBatteryInterstitialShown()
    }

    /** [seconds] of ride time: the clock advances, the sim devices and then the ride tick. */
    private fun rideFor(seconds: Int) = repeat(seconds) {
        // Clock first, then devices, then a blocking ride tick on Dispatchers.IO, so each loop is
        // one finished second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        sim.trainer.tick()
        sim.heartRate.tick()
        runBlocking(Dispatchers.IO) { ride.tick() }
    }

    /** Idles the main looper between checks, so the screen's coroutines move on. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    /**
     * Matches whole text, so a longer line that merely contains the text does not count.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun unpaidRiderMeetsTheGateAndAClaimedLinkLetsTheRideStart() {
        showApp()
        // The controller's own refusal (a start that skipped the page's check) shows the gate too.
        ride.startRide(RideSetup())
        waitForText("Out of ride credits")
        compose.onNodeWithText("Not now").performClick()
        // "Not now" dismisses the gate; the test waits until no node shows its title.
        waitFor { compose.onAllNodesWithText("Out of ride credits").fetchSemanticsNodes().isEmpty() }

        // The page's own check: ▶ shows the gate immediately and the phase stays IDLE.
        compose.onNodeWithText("▶").performClick()
        compose.onNodeWithText("Out of ride credits").assertExists()
        assertEquals(RidePhase.IDLE, ride.phase.value)
        compose.onNodeWithText("Claim a link").performClick()
        // The server's claim URL with a freshly created token. Claiming it must bring back the ▶
        // button.
        compose.onNode(hasSetTextAction()).performTextInput("${server.baseUrl}/claim/${server.createClaimToken()}")
        compose.onNodeWithText("Claim").performClick()
        waitForText("▶")

        compose.onNodeWithText("▶").performClick()
        // This rider never had the battery prompt marked seen, so the first start stops at a
        // prompt that is answered with "Maybe later" before the ride runs.
        waitForText("Maybe later")
        compose.onNodeWithText("Maybe later").performClick()
        waitFor { ride.phase.value == RidePhase.RIDING }
    }

    @Test
    fun baseRideShowsTargetAndPowerTakesSkipAndWattsAndStopsIntoTheSummary() {
        paidRider()
        showApp()
        // One drag of three steps (past the 16 px touch slop, then 40 px a step) moves the zone from 2 to 5, each value
        // fed back through the settings before the next move.
        val zone = compose.onNodeWithText("ZONE").performTouchInput { down(center) }
        // The first move is 60, enough to clear the slop of 16 and one step of 40 with 4 to spare;
        // the next two are one step of 40 each. Moving up raises the zone by one per step.
        for ((next, dy) in listOf(3 to 60, 4 to 40, 5 to 40)) {
            zone.performTouchInput { moveBy(Offset(0f, -dy.dp.toPx())) }
            waitFor { runBlocking { graph.settings.rideZone.first() } == next }
        }
        zone.performTouchInput { up() }
        compose.onNodeWithText("▶").performClick()
        waitFor { ride.rideState.value.isRunning }
        rideFor(10)
        // After 10 ticked seconds, the target must show as "<watts> W" and the power meter's
        // smoothed value as plain text.
        val target = ride.rideState.value.targetPowerWatts!!
        waitForText("$target W")
        compose.onNodeWithText(sim.powerMeter.smoothedPower.value.toString()).assertExists()

        // Skip leaves the warm-up for the first (unlabelled) interval of the ride.
        compose.onNodeWithText("WARMUP").assertExists()
        // » leaves the warm-up, so currentIntervalIndex goes from 0 to 1 and the interval label
        // reads INTERVAL.
        compose.onNodeWithText("»").performClick()
        waitForText("INTERVAL")
        assertEquals(1, ride.rideState.value.currentIntervalIndex)
        val next = ride.rideState.value.targetPowerWatts!!
        // + raises the target by 5 W; for example, a target of 150 must then read "155 W".
        compose.onNodeWithText("+").performClick()
        waitForText("${next + 5} W")
        rideFor(5)

        // ↑ stops the ride. The test waits for FINISHED and for the stop result whose rideId is
        // checked after the deletion.
        compose.onNodeWithText("↑").performClick()
        waitFor { ride.phase.value == RidePhase.FINISHED && ride.lastStopResult.value != null }
        val rideId = ride.lastStopResult.value!!.rideId
        // The uploaded ride's summary, written from its stats, and its time in zone.
        waitForText(server.rides(email).single().item.description!!)
        // Each performScrollToNode fails if that section is missing, so the scroll order doubles
        // as a check of the summary's sections.
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("TSS"))
        list.performScrollToNode(hasText("Time in zone"))
        list.performScrollToNode(hasText("Delete ride"))
        compose.onNodeWithText("Delete ride").performClick()
        // "Delete" confirms the dialog opened by "Delete ride". After it, the app returns to IDLE
        // and the Room row is gone.
        compose.onNodeWithText("Delete").performClick()
        waitFor { ride.phase.value == RidePhase.IDLE }
        assertNull(runBlocking { graph.database.rideDao().getRide(rideId) })
        // Deleted on the server too (found by its start second), so a restore doesn't bring it back.
        assertEquals(0, runBlocking { graph.rideHistoryRestorer.restore() }.restored)
    }

    @Test
    fun summaryRetryAfterAFailedUploadUploadsTheRideAndShowsItsDescription() {
        paidRider()
        // Uploads fail from the start, so stopping shows the failure message instead of a
        // description.
        server.failRideUploads = true
        showApp()
        compose.onNodeWithText("▶").performClick()
        waitFor { ride.phase.value == RidePhase.RIDING }
        rideFor(5)
        compose.onNodeWithText("↑").performClick()
        waitForText("The AI summary didn't come through this time.")

        // With uploads allowed again, "Try again" must upload exactly one ride and then show that
        // ride's description.
        server.failRideUploads = false
        compose.onNodeWithText("Try again").performClick()
        waitFor { server.rides(email).isNotEmpty() }
        waitForText(server.rides(email).single().item.description!!)
    }

    @Test
    fun heartRateRideNeedsTheStrapAndAnFthrThenStarts() {
        paidRider()
        showApp()
        // The heart-rate mode is chosen while the profile has no FTHR, so the page asks for one or
        // for absolute bpm.
        compose.onNodeWithText("HEART RATE").performClick()
        waitForText("Set your FTHR in settings, or use absolute bpm.")
        // Setting the strap's state directly disconnects it. The strap message then shows, and ▶
        // must leave the phase IDLE.
        sim.heartRate.connectionState.value = ConnectionState.Disconnected
        waitForText("Connect a heart rate strap to ride by HR.")
        compose.onNodeWithText("▶").performClick()
        // Lets any start that ▶ might have triggered run before the phase is read.
        compose.waitForIdle()
        assertEquals(RidePhase.IDLE, ride.phase.value)

        sim.heartRate.connectionState.value = ConnectionState.Connected("Sim HR")
        // Both blockers are cleared, strap reconnected and fthr = 170 set, and the strap message
        // must vanish before ▶ starts the ride.
        runBlocking { graph.profileRepository.update(ProfileUpdateRequest(fthr = 170)) }
        waitFor { compose.onAllNodesWithText("Connect a heart rate strap to ride by HR.").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("▶").performClick()
        waitFor { ride.phase.value == RidePhase.RIDING }
        assertTrue(ride.isHrRide)
        // The running heart-rate ride must show its "Harder" control.
        waitForText("Harder")
    }
}
