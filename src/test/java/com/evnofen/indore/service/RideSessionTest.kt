/*
 * Exercises the ride controller end to end under Robolectric, using an AppGraph built with sim
 * devices and pointed at a StubServer, signed in before each test. Time moves only when rideFor
 * runs: it advances the shadow clock, ticks the sim trainer and heart-rate strap, then ticks the
 * ride. await polls for state changed by other threads or coroutines. The tests cover start,
 * pause, resume and stop into Room and the server, the notification actions, the credit gate,
 * heart-rate prompts, pending workouts and the sign-in deep link.
 */
package com.evnofen.indore.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.AppGraph
import com.evnofen.indore.MainActivity
import com.evnofen.indore.ble.sim.HRProfile
import com.evnofen.indore.ble.sim.SimDeviceCoordinator
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RidePhase
import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.core.wire.WorkoutResponse
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.engine.HRPrompt
import com.evnofen.indore.settingsDataStore
import com.evnofen.indore.stubs.StubServer
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The ride controller as AppGraph builds it, in sim mode, signed in to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RideSessionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = StubServer().start()
    private val email = "rider@indore.test"
    /**
     * Settings are written through this store before AppGraph is constructed, so the graph starts
     * with this server's URL.
     */
    private val settings = SettingsStore(ctx.settingsDataStore)
    private lateinit var graph: AppGraph
    /**
     * These are getters rather than stored values because graph is only assigned in signIn; they
     * read it at the time of use.
     */
    private val ride get() = graph.rideController
    /**
     * The cast holds only because signIn enables sim mode before the graph is built.
     */
    private val sim get() = graph.deviceCoordinator as SimDeviceCoordinator

    @Before
    fun signIn() = runBlocking {
        // Points the API at this test's StubServer for every client the graph will create.
        settings.setApiBaseUrlOverride(server.baseUrl)
        // AppGraph reads sim mode once, at construction.
        settings.setSimModeEnabled(true)
        graph = AppGraph(ctx)
        server.addAccount(email, "secret")
        graph.authManager.loginWithPassword(email = email, password = "secret")
    }

    @After
    fun close() {
        graph.database.close()
        server.stop()
    }

    /** Credits granted by the test, mirrored into the profile with an FTP as the app's sync does. */
    private fun paidRider() = runBlocking {
        // Without the credit, startRide refuses through outOfCredits and leaves the phase IDLE, as
        // unpaidRiderGetsOutOfCreditsAndNoRide shows. The profile update gives the rider an FTP
        // and FTHR.
        server.grantCredits(email, 1)
        graph.profileRepository.update(ProfileUpdateRequest(ftp = 200, fthr = 170))
    }

    /** [seconds] of ride time: the clock advances, the sim devices and then the ride tick. */
    private fun rideFor(seconds: Int) = repeat(seconds) {
        // The clock moves first so the devices and the ride all see the new second. The ride tick
        // runs on Dispatchers.IO and blocks until it is done, so each loop is one finished second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        sim.trainer.tick()
        sim.heartRate.tick()
        runBlocking(Dispatchers.IO) { ride.tick() }
    }

    private fun await(condition: () -> Boolean) {
        // A five-second wall-clock deadline, polled every 10 ms. It fails with "timed out" if the
        // condition never holds.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun baseRideFollowsTheTargetPausesAndStopsIntoRoomAndTheServer() {
        paidRider()
        // A double tap on start: one ride.
        repeat(2) { ride.startRide(RideSetup(powerZone = 2, warmupMinutes = 0)) }
        // The active-ride flag shows that the start reached the server. The later check that
        // rides(email) has size 1 shows that the second tap did not start another ride.
        await { server.activeRide(email) }
        rideFor(20)
        // After 20 ticked seconds the trainer control must hold exactly the controller's target,
        // and the sim trainer's power must be within 8 W of it.
        val target = ride.rideState.value.targetPowerWatts
        assertEquals(target, sim.trainerControl.lastDesiredTargetPower)
        assertEquals(target!!.toDouble(), sim.trainer.trainerData.value!!.power!!.toDouble(), 8.0)

        ride.pause()
        await { ride.phase.value == RidePhase.PAUSED }
        // Elapsed ride time is captured once the ride is paused. Five more ticked seconds must
        // leave it exactly unchanged, with a delta of 0.
        val elapsed = ride.rideState.value.liveRideElapsed
        rideFor(5)
        assertEquals(elapsed, ride.rideState.value.liveRideElapsed, 0.0)
        ride.resume()
        await { ride.phase.value == RidePhase.RIDING }
        rideFor(5)

        ride.stop()
        // Stopping completes asynchronously, so the test waits both for a stop result and for the
        // server to drop the active ride.
        await { ride.lastStopResult.value != null && !server.activeRide(email) }
        // The stored ride must have an end time and an uploadStatus of "uploaded".
        // getOrphanedRides with the largest cutoff must return nothing, so no unfinished ride is
        // left.
        val saved = runBlocking { graph.database.rideDao().getRide(ride.lastStopResult.value!!.rideId) }!!
        assertNotNull(saved.endedAtEpochMs)
        assertEquals("uploaded", saved.uploadStatus)
        assertEquals(emptyList<Any>(), runBlocking { graph.database.rideDao().getOrphanedRides(Long.MAX_VALUE) })
        assertEquals(1, server.rides(email).size)
        // The relay's stopped ride_state lands separately from the upload, so it is awaited rather
        // than asserted at once.
        await { server.rideStream(email).any { it["state"]?.jsonPrimitive?.content == "stopped" } }
    }

    @Test
    fun notificationActionsCoolDownAndEndTheRide() {
        paidRider()
        ride.startRide(RideSetup(powerZone = 2, warmupMinutes = 0, cooldownMinutes = 2))
        await { server.activeRide(email) }
        // Robolectric creates the service directly, and onStartCommand is called by hand with
        // start ids 1, 2 and 3.
        val service = Robolectric.buildService(RideForegroundService::class.java).create().get()
        // The plain start promotes the service with the ride's notification.
        service.onStartCommand(Intent(ctx, RideForegroundService::class.java), 0, 1)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // With cooldownMinutes = 2, ACTION_COOLDOWN must switch the ride to a Cooldown interval of
        // 2 × 60 = 120 seconds.
        service.onStartCommand(Intent(RideForegroundService.ACTION_COOLDOWN), 0, 2)
        await { ride.rideState.value.currentInterval?.label == "Cooldown" }
        assertEquals(120, ride.rideState.value.currentInterval!!.durationSeconds)

        // ACTION_END must finish the ride, and the service must stop itself.
        service.onStartCommand(Intent(RideForegroundService.ACTION_END), 0, 3)
        await { ride.phase.value == RidePhase.FINISHED }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun unpaidRiderGetsOutOfCreditsAndNoRide() = runBlocking {
        // No credits are granted here; only the profile is fetched before the start.
        graph.profileRepository.fetch()
        // UNDISPATCHED runs the collector up to its first suspension immediately, so it is already
        // subscribed to outOfCredits before startRide can emit.
        val gate = async(start = CoroutineStart.UNDISPATCHED) { ride.outOfCredits.first() }
        ride.startRide(RideSetup())
        // The refusal must arrive within five seconds, with the phase still IDLE and no active
        // ride on the server.
        withTimeout(5_000) { gate.await() }
        assertEquals(RidePhase.IDLE, ride.phase.value)
        assertFalse(server.activeRide(email))
    }

    @Test
    fun heartRateAboveTheBandPromptsEaseUpAndTheNudgeEasesTheTrainer() = runBlocking {
        paidRider()
        // The strap swings between 172 and 178 bpm around 175, so it stays above the absolute
        // target of 150 for the whole ride.
        sim.heartRate.setProfile(HRProfile.Oscillation(centerBpm = 175, amplitudeBpm = 3.0, periodSeconds = 20.0))
        // Subscribed before the start so the first prompt cannot be missed.
        val prompt = async(start = CoroutineStart.UNDISPATCHED) { ride.hrPrompts.first() }
        ride.startRide(RideSetup(hrMode = true, useAbsoluteTarget = true, absoluteBpm = 150))
        await { server.activeRide(email) }
        // Runs 125 ticked seconds. The first prompt emitted must be EASE_UP, and it gets at most
        // one more second to arrive.
        rideFor(125)
        assertEquals(HRPrompt.EASE_UP, withTimeout(1_000) { prompt.await() })

        // Takes the latest recorded sim resistance. Nudging easier must lead to a lower value
        // being recorded after it.
        val before = sim.trainerControl.recordedSimResistance.last().second
        ride.nudgeHrResistance(harder = false)
        await { sim.trainerControl.recordedSimResistance.last().second < before }
    }

    @Test
    fun pendingWorkoutReplacesTheSessionAtStart() {
        paidRider()
        val pending = WorkoutIntervalDto(IntervalType.STEADY, 300, 80.0, 80.0, label = "Pending block")
        // The server holds a pending workout for this rider. Starting with the rider's own session
        // must swap in the pending intervals and the pending name.
        server.setPendingWorkout(email, WorkoutResponse(id = "w1", name = "Pending", intervals = listOf(pending)))
        val own = Interval(type = IntervalType.STEADY, durationSeconds = 600, label = "Own block", powerStartPct = 60.0)
        ride.startRide(RideSetup(session = SessionToRide(id = "s1", name = "Own", intervals = listOf(own))))
        // Only the pending block's label may be shown; the own 600-second block must not appear.
        await { ride.rideState.value.displayIntervals.map { it.label } == listOf("Pending block") }
        // One tick so the notification reflects the running session before its name is read.
        rideFor(1)
        assertEquals("Pending", ride.notification.value?.sessionName)
    }

    @Test
    fun deepLinkGivenToMainActivitySignsTheRiderIn() {
        server.googleEmail = "google@indore.test"
        // Redirects are not followed, so the Location header the stub's Google route returns can
        // be read as the deep link.
        val link = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("${server.baseUrl}/stub/google").build()).execute()
            .use { it.header("Location")!! }
        // The link is handed over as an ACTION_VIEW intent, and setup drives the activity through
        // its lifecycle before the checks.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setup().get()
        assertTrue(activity.graph.authManager.isLoggedIn.value)
        // The profile must carry googleEmail, not the password account's email.
        assertEquals("google@indore.test", runBlocking { activity.graph.profileRepository.me().email })
    }
}
