/*
 * Drives a RelayClient through start, one tick and stop against a signed-in StubServer, then reads
 * back what reached the server's ride stream for this rider. The transport wraps the real API
 * transport in a Mutex so posts reach the server one at a time. The relay's scope is the
 * runBlocking scope, so runBlocking does not return until every message coroutine launched there
 * has finished. The stream is only read after that.
 */
package com.evnofen.indore.relay

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.recording.SignedIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayClientTest {
    /**
     * Signs in at construction, which JUnit repeats for every test method because each gets a
     * fresh instance.
     */
    private val net = SignedIn().also { it.login() }

    @After
    fun close() = net.server.stop()

    @Test
    fun rideStartTickStopPostsPlanStartedTrainerDataStopped() {
        val api = RelayTransport.apiTransport(net.api)
        // Each message has its own coroutine; a fair lock makes them reach the server in send order.
        val lock = Mutex()
        val transport = object : RelayTransport {
            override suspend fun post(jsonBody: String) = lock.withLock { api.post(jsonBody) }
        }
        runBlocking {
            val relay = RelayClient(transport = transport, scope = this)
            // A one-interval plan that is neither a base nor a steady-power ride. The expected
            // stream shows it posted as workout_plan ahead of the started ride_state.
            val plan = RelayPlanContext(listOf(Interval(type = IntervalType.STEADY, durationSeconds = 60, powerStartPct = 75.0)), isBaseRide = false, isSteadyPower = false, steadyPowerPct = null)
            relay.start(plan, RideModeState())
            relay.tick(RelayTrainerContext(elapsedSeconds = 1, power = 180, heartRate = 140, targetPowerWatts = 190))
            relay.stop()
        }

        // Keeps, for each message in order, only the values of type, state, heartRate and
        // targetPower that are present. Power is not extracted, so the tick is identified by heart
        // rate 140 and target 190.
        val sent = net.server.rideStream(net.email).map { m -> listOf("type", "state", "heartRate", "targetPower").mapNotNull { m[it]?.jsonPrimitive?.content } }
        assertEquals(listOf(listOf("workout_plan"), listOf("ride_state", "started"), listOf("trainer_data", "140", "190"), listOf("ride_state", "stopped")), sent)
    }
}
