/*
 * Drives IntervalEngineImpl in virtual time. A fake MonotonicClock returns the mutable now,
 * RideClockDriver turns each tick into engine progress, and TrainerTargetRouter forwards each
 * target update to a fake trainer that records every watt value sent. start wires the callbacks,
 * lets the caller load a plan and then starts the engine, so the first target is recorded before
 * any tick. The tests check the default ride's shape and ramp targets, a mid-ride session swap, an
 * interval bounded by energy and the heart-rate coach's prompts.
 */
package com.evnofen.indore.engine

import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.clock.RideClock
import com.evnofen.indore.core.device.ControlState
import com.evnofen.indore.core.device.TrainerControl
import com.evnofen.indore.core.model.BaseRideConfig
import com.evnofen.indore.core.model.HRResistanceLevel
import com.evnofen.indore.core.model.HRZone
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RideModeState
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The engine driven the way RideSessionController drives it: clock driver ticks, router to the trainer.
 * Robolectric, because kotlin.random probes android.os.Build: outside the sandbox that breaks later Robolectric tests.
 */
@RunWith(RobolectricTestRunner::class)
class RideEngineTest {
    private var now = 0.0
    /**
     * A fixed seed keeps the engine's random choices the same on every run.
     */
    private val engine = IntervalEngineImpl(Random(7))
    private val driver = RideClockDriver(RideClock(object : MonotonicClock { override fun nowSeconds() = now }), engine)
    private val sent = mutableListOf<Int>()
    private var completed = false

    private fun start(load: () -> Unit) {
        // An FTP of 200 W turns each percentage into watts, so 45 % becomes 90 W.
        engine.ftp = 200
        engine.rideElapsed = 0.0
        driver.clock.start()
        val router = TrainerTargetRouter(
            modeState = RideModeState(),
            hrResistance = HRResistanceLevel(),
            trainerControl = object : TrainerControl {
                override val controlState = MutableStateFlow(ControlState.CONTROLLED)
                override val supportsErg = true
                override val supportsResistance = true
                override val supportsSimulation = false
                // Mirrors the last recorded target. Every other control call is a no-op, and
                // simulation is declared unsupported.
                override val lastDesiredTargetPower get() = sent.lastOrNull()
                override fun requestControl() {}
                override fun setTargetPower(watts: Int) { sent += watts }
                override fun setResistanceLevel(ftmsLevel: Double) {}
                override fun resyncTargetPower(skipWriteIfControlled: Boolean) {}
                override fun clearDesiredTarget() {}
                override fun reset() {}
            },
        )
        engine.onTargetUpdate = router::onTargetUpdate
        engine.onSessionComplete = { completed = true }
        load()
        engine.start()
    }

    private fun tickTo(seconds: Int, power: Int? = null) {
        // Advances one whole second per tick, so the loop stops exactly at the given second. When
        // power is given, it is reported after each tick.
        while (now < seconds) {
            now += 1.0
            driver.tick()
            power?.let(engine::reportActualPower)
        }
    }

    @Test
    fun baseRideRunsWarmupBlocksAndCooldownWithSkipOffsetAndStop() {
        start { engine.loadDefaultRide(BaseRideConfig(warmupMinutes = 3)) }
        val plan = engine.state.value.displayIntervals
        val warmup = plan.first()
        val cooldown = plan.last()
        val blocks = plan.drop(1).dropLast(1)
        assertEquals(listOf("Warmup", 180, 45.0, 56.0), listOf(warmup.label, warmup.durationSeconds, warmup.powerStartPct, warmup.powerEndPct))
        assertEquals(listOf("Cooldown", 180, 65.0, 50.0), listOf(cooldown.label, cooldown.durationSeconds, cooldown.powerStartPct, cooldown.powerEndPct))
        // The blocks between the two 3-minute ends add up to 87 minutes, and none is longer than
        // 15 minutes.
        assertEquals(87 * 60, blocks.sumOf { it.durationSeconds })
        assertTrue(blocks.all { it.durationSeconds <= 900 && it.powerEndPct >= 56.0 && it.powerEndPct < 75.0 })
        // Each interval starts where the one before it ended, except the cooldown, which may jump.
        assertTrue(plan.zipWithNext().all { (a, b) -> a.powerEndPct == b.powerStartPct || b.label == "Cooldown" })
        assertEquals(90, sent.last())

        tickTo(90)
        assertEquals(101, sent.last()) // 50.5 % of 200 W, halfway up the warm-up ramp
        engine.applyManualOffset(10)
        // The 10 W offset is added straight onto the current target: 101 + 10 = 111.
        assertEquals(111, sent.last())

        tickTo(180)
        assertEquals(1, engine.state.value.currentIntervalIndex)
        assertEquals(112, sent.last()) // first block starts at 56 %, offset cleared
        engine.skipToNextInterval()
        assertEquals(2, engine.state.value.currentIntervalIndex)

        engine.appendCooldownAndStop(2)
        assertEquals("Cooldown", engine.state.value.currentInterval?.label)
        assertEquals(4, engine.state.value.displayIntervals.size)
        // The 2-minute cooldown requested at 180 s ends at 300 s. One tick short of that it has
        // not completed; at 300 it has, and the engine stops running.
        tickTo(299)
        assertFalse(completed)
        tickTo(300)
        assertTrue(completed)
        assertFalse(engine.state.value.isRunning)
    }

    @Test
    fun pendingSessionSwappedInMidRideStartsItsFirstIntervalNow() {
        start { engine.loadDefaultRide(BaseRideConfig()) }
        tickTo(600)
        // Swapped in at 600 s with two 60 s intervals. Index 0 runs from the swap, so index 1
        // begins at 660, and the session is not yet complete.
        engine.swapToPendingSession(List(2) { Interval(type = IntervalType.STEADY, durationSeconds = 60, powerStartPct = 80.0) }, RideModeState())
        tickTo(601)
        assertEquals(0, engine.state.value.currentIntervalIndex)
        tickTo(660)
        assertEquals(1, engine.state.value.currentIntervalIndex)
        assertFalse(completed)
    }

    @Test
    fun kilojouleIntervalEndsWhenItsEnergyIsDone() {
        start {
            engine.loadSession(
                listOf(
                    Interval(type = IntervalType.STEADY, durationSeconds = 0, kilojouleTarget = 1, powerStartPct = 100.0),
                    Interval(type = IntervalType.STEADY, durationSeconds = 60, powerStartPct = 50.0),
                ),
            )
        }
        // 250 W for 3 s is 750 J, or 0.75 kJ. The fourth second reaches 1 kJ, and the interval,
        // whose duration is zero, ends on energy alone.
        tickTo(3, power = 250)
        assertEquals(0.75, engine.state.value.intervalKilojoules!!, 1e-9)
        tickTo(4, power = 250)
        assertEquals(1, engine.state.value.currentIntervalIndex)
    }

    @Test
    fun hrCoachNudgesOnlyWhenHeldOutsideTheBand() {
        val band = HRZone.Z2.bpmRange(160) // 110..133
        // Each run uses a fresh coach and feeds it 201 one-second samples, keeping only the
        // prompts it returns.
        fun prompts(hrAt: (Int) -> Int): List<HRPrompt> {
            val coach = HRBandCoach()
            return (0..200).mapNotNull { t ->
                coach.update(now = t.toDouble(), hr = hrAt(t), lowBpm = band.lowBpm, highBpm = band.highBpm, cadence = 85.0, rideElapsed = t.toDouble(), active = true)
            }
        }
        // Heart rate held above the band for the whole run gives one prompt, not one per second.
        // Dropping below the band after 100 s gives one A_BIT_MORE, and staying inside gives none.
        assertEquals(listOf(HRPrompt.EASE_UP), prompts { 150 })
        assertEquals(listOf(HRPrompt.A_BIT_MORE), prompts { if (it < 100) 120 else 95 })
        assertEquals(emptyList<HRPrompt>(), prompts { 120 })
    }
}
