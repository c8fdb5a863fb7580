/*
 * Builds a fixed set of QA scenarios as plain data: each one lists steps (engine actions, timed
 * waits and `Run` lambdas) plus expectations that return null on a pass or a failure message
 * otherwise. `Run` steps write readings into the context's `observations` map under string keys,
 * and the matching expectations read the same keys back after the steps finish. An expectation
 * therefore depends on its writing step having run, and the fallback values picked for a missing
 * key are chosen so the check fails. `zonePct` supplies the power percentages that session
 * intervals are built from.
 */
package com.evnofen.indore.ble.sim

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RideZone

/**
 * Canned QA scenario library. Each scenario is a pure, parameterised data
 * value built from the [QAAction] vocabulary and played against a
 * [ScenarioContext].
 */
object Scenarios {

    /** Target power percentage per ride zone. */
    val zonePct = mapOf(
        RideZone.Z1 to 45.0,
        RideZone.Z2 to 65.0,
        RideZone.Z3 to 83.0,
        RideZone.Z4 to 98.0,
        RideZone.Z5 to 113.0,
        RideZone.Z6 to 135.0,
    )

    /**
     * Calls every scenario builder in turn, so each call returns newly constructed `Scenario`
     * values with their own expectation lambdas; the list holds ten entries in this order.
     */
    fun library(): List<Scenario> = listOf(
        baseZ2(),
        baseSteady(),
        sessionShort(),
        scrubMid(),
        hrBase(),
        hrDropout(),
        hrFrozen(),
        kjInterval(),
        qaPause(),
        qaResume(),
    )

    // ── Single QA actions ───────────────────────────────────────────────

    fun qaPause(): Scenario = Scenario(
        id = "qa.pause",
        name = "QA Pause",
        steps = listOf(ScenarioStep.Action(QAAction.PauseRide)),
        expectations = emptyList(),
    )

    /**
     * Holds a single resume action with no expectations and starts no ride of its own, so what it
     * acts on is whatever state the context's engine already holds, for example after `qaPause`.
     */
    fun qaResume(): Scenario = Scenario(
        id = "qa.resume",
        name = "QA Resume",
        steps = listOf(ScenarioStep.Action(QAAction.ResumeRide)),
        expectations = emptyList(),
    )

    // ── Ride flows ──────────────────────────────────────────────────────

    private fun rideEnded() = Expectation("ride ended") { c ->
        if (c.engine.state.value.isRunning) "engine still running" else null
    }

    /**
     * Passes as soon as `trainerControl` recorded at least one sim target write at any point in
     * the run, so it confirms that writes happened but not their values or count.
     */
    private fun targetWritesRecorded() = Expectation("sim target writes recorded") { c ->
        if (c.trainerControl.recordedSimTargets.isEmpty()) "no ERG target writes recorded" else null
    }

    /**
     * Timeline: start a Z2 base ride, add a +10 W manual offset 5 s in, skip an interval 3 s
     * later, and after another 3 s append a cooldown and stop. The closing 65 s wait gives that
     * cooldown time to finish before the expectations check that the engine stopped and the offset
     * is back to zero.
     */
    fun baseZ2(): Scenario = Scenario(
        id = "base.z2",
        name = "Base ride Z2",
        steps = listOf(
            ScenarioStep.Action(QAAction.StartBaseRide(RideZone.Z2)),
            ScenarioStep.Wait(5.0),
            ScenarioStep.Action(QAAction.ApplyManualOffset(10)),
            ScenarioStep.Wait(3.0),
            ScenarioStep.Action(QAAction.SkipInterval),
            ScenarioStep.Wait(3.0),
            ScenarioStep.Action(QAAction.AppendCooldownAndStop(1)),
            ScenarioStep.Wait(65.0),
        ),
        expectations = listOf(
            rideEnded(),
            Expectation("manual offset cleared") { c ->
                // The manual offset must be back to zero once the cooldown has run.
                val off = c.engine.state.value.manualPowerOffsetWatts
                // The offset was set to 10 earlier in the steps, so any non-zero value here means
                // it survived the cooldown; the message reports the value actually seen.
                if (off == 0) null else "manualPowerOffsetWatts == $off after cooldown (#503)"
            },
            targetWritesRecorded(),
        ),
    )

    /**
     * steadyPowerPct 65.0 matches the Z2 entry in zonePct.
     */
    fun baseSteady(): Scenario = Scenario(
        id = "base.steady",
        name = "Steady-power base ride",
        steps = listOf(
            ScenarioStep.Action(QAAction.StartBaseRide(RideZone.Z2, steadyPowerPct = 65.0)),
            ScenarioStep.Wait(10.0),
            ScenarioStep.Action(QAAction.AppendCooldownAndStop(1)),
            ScenarioStep.Wait(65.0),
        ),
        expectations = listOf(rideEnded(), targetWritesRecorded()),
    )

    /**
     * The three steady intervals last 20 + 30 + 20 = 70 s, and the two waits add up to 80 s. The
     * snapshot is therefore taken about 10 s after the planned end, when the engine should have
     * stopped on its own.
     */
    fun sessionShort(): Scenario = Scenario(
        id = "session.short",
        name = "Short session",
        steps = listOf(
            ScenarioStep.Action(
                QAAction.StartSession(
                    listOf(
                        steady(20, zonePct.getValue(RideZone.Z2)),
                        steady(30, zonePct.getValue(RideZone.Z4)),
                        steady(20, zonePct.getValue(RideZone.Z2)),
                    )
                )
            ),
            ScenarioStep.Wait(60.0),
            ScenarioStep.Wait(20.0),
            ScenarioStep.Run { c ->
                c.observations["finalIntervalIndex"] = c.engine.state.value.currentIntervalIndex
            },
        ),
        expectations = listOf(
            Expectation("engine finished") { c ->
                if (c.engine.state.value.isRunning) "engine still running" else null
            },
            Expectation("all intervals visited") {
                // A missing or non-Int observation becomes -1, which can never satisfy the check
                // below.
                val idx = (it.observations["finalIntervalIndex"] as? Int) ?: -1
                // Indices are zero-based, so 2 means the third (last) interval was reached.
                if (idx >= 2) null else "currentIntervalIndex == $idx, expected >= 2"
            },
        ),
    )

    /**
     * After 30 s of riding, the scenario seeks to 120 s elapsed and reads `liveRideElapsed` 3 s
     * later. A seek that was ignored would leave the reading near 33 s and fail the expectation.
     */
    fun scrubMid(): Scenario = Scenario(
        id = "scrub.mid",
        name = "Mid-ride scrub",
        steps = listOf(
            ScenarioStep.Action(QAAction.StartBaseRide(RideZone.Z2)),
            ScenarioStep.Wait(30.0),
            ScenarioStep.Action(QAAction.SeekToElapsed(120.0)),
            ScenarioStep.Wait(3.0),
            ScenarioStep.Run { c ->
                c.observations["elapsedAfterSeek"] = c.engine.state.value.liveRideElapsed
            },
            ScenarioStep.Action(QAAction.StopRide),
            ScenarioStep.Wait(2.0),
        ),
        expectations = listOf(
            Expectation("engine advanced past the seek point") {
                // A missing or non-Double reading falls back to 0.0 and fails.
                val e = (it.observations["elapsedAfterSeek"] as? Double) ?: 0.0
                if (e >= 120.0) null else "liveRideElapsed == $e, expected >= 120"
            },
        ),
    )

    // ── BLE-fault scripts ───────────────────────────────────────────────

    fun hrBase(): Scenario = Scenario(
        id = "hr.base",
        name = "HR base ride",
        steps = listOf(
            ScenarioStep.Run { c ->
                c.simHeartRate.setProfile(HRProfile.Oscillation(centerBpm = 140, amplitudeBpm = 3.0, periodSeconds = 20.0))
            },
            ScenarioStep.Action(QAAction.StartHRBaseRide(hrMax = 140)),
            ScenarioStep.Wait(20.0),
            ScenarioStep.Run { c ->
                c.simHeartRate.setProfile(HRProfile.Ramp(fromBpm = 140, toBpm = 170, seconds = 15.0))
            },
            ScenarioStep.Wait(20.0),
            ScenarioStep.Action(QAAction.StopRide),
            ScenarioStep.Wait(2.0),
        ),
        expectations = listOf(rideEnded()),
    )

    /**
     * The strap holds a constant 145 bpm with a dropout scheduled before the ride starts. The 8 s
     * and 10 s waits sample the heart rate at about 8 s and 18 s, placing the first reading inside
     * the dropout window and the second after it.
     */
    fun hrDropout(): Scenario = Scenario(
        id = "hr.dropout",
        name = "HR dropout",
        steps = listOf(
            ScenarioStep.Run { c ->
                c.simHeartRate.setProfile(HRProfile.Constant(145))
                // Per the arguments, the window runs from 5 s to 11 s after scheduling.
                c.simHeartRate.scheduleDropout(afterSeconds = 5.0, durationSeconds = 6.0)
            },
            ScenarioStep.Action(QAAction.StartHRBaseRide(hrMax = 145)),
            ScenarioStep.Wait(8.0),
            ScenarioStep.Run { c ->
                c.observations["hrMidDropout"] = c.simHeartRate.heartRate.value
            },
            ScenarioStep.Wait(10.0),
            ScenarioStep.Run { c ->
                c.observations["hrPostDropout"] = c.simHeartRate.heartRate.value
            },
            ScenarioStep.Action(QAAction.StopRide),
            ScenarioStep.Wait(2.0),
        ),
        expectations = listOf(
            Expectation("HR zero mid-dropout") {
                // The default is -1 rather than 0, so a missing reading fails instead of passing
                // as a dropout.
                val hr = (it.observations["hrMidDropout"] as? Int) ?: -1
                if (hr == 0) null else "heartRate == $hr during the dropout window"
            },
            Expectation("HR recovered after dropout") {
                // Here the default is 0, so a missing reading fails the recovery check.
                val hr = (it.observations["hrPostDropout"] as? Int) ?: 0
                if (hr > 0) null else "heartRate == $hr after the dropout window"
            },
            rideEnded(),
        ),
    )

    /**
     * No ride is started; only the simulated strap is driven. It holds a flat 150 bpm, and
     * `isSignalBad()` is sampled at 10 s, where it must be false, and again at 70 s, where the
     * frozen-value detector must have tripped.
     */
    fun hrFrozen(): Scenario = Scenario(
        id = "hr.frozen",
        name = "HR frozen strap",
        steps = listOf(
            ScenarioStep.Run { c -> c.simHeartRate.setProfile(HRProfile.Constant(150)) },
            ScenarioStep.Wait(10.0),
            ScenarioStep.Run { c -> c.observations["badAt10"] = c.simHeartRate.isSignalBad() },
            ScenarioStep.Wait(60.0),
            ScenarioStep.Run { c -> c.observations["badAt70"] = c.simHeartRate.isSignalBad() },
        ),
        expectations = listOf(
            Expectation("signal good at 10 s of flat values") {
                // The comparison is against the Boolean `false` itself, so a missing key (null)
                // fails rather than counting as a good signal.
                if (it.observations["badAt10"] == false) null else "isSignalBad() true at 10 s"
            },
            Expectation("frozen detector fired after 60 s") {
                // Likewise, only a stored `true` passes; null or false fails.
                if (it.observations["badAt70"] == true) null else "isSignalBad() false at 70 s"
            },
        ),
    )

    // ── kJ intervals ────────────────────────────────────────────────────

    fun kjInterval(): Scenario = Scenario(
        id = "kj.interval",
        name = "kJ interval",
        steps = listOf(
            ScenarioStep.Action(
                QAAction.StartSession(
                    listOf(
                        Interval(
                            type = IntervalType.STEADY,
                            durationSeconds = 0,
                            label = "Energy",
                            kilojouleTarget = 5,
                            powerStartPct = zonePct.getValue(RideZone.Z2),
                        ),
                        steady(20, zonePct.getValue(RideZone.Z2)),
                    )
                )
            ),
            ScenarioStep.Wait(15.0),
            ScenarioStep.Run { c ->
                c.observations["kjAccumulated"] = c.engine.state.value.intervalKilojoules
            },
            ScenarioStep.Wait(45.0),
            ScenarioStep.Run { c ->
                c.observations["indexAfterKj"] = c.engine.state.value.currentIntervalIndex
            },
            ScenarioStep.Action(QAAction.StopRide),
            ScenarioStep.Wait(2.0),
        ),
        expectations = listOf(
            Expectation("kJ accumulating mid-interval") {
                // A missing or non-Double value stays null and is printed as null in the message.
                val kj = it.observations["kjAccumulated"] as? Double
                // Any positive energy 15 s in counts as accumulating; the 5 kJ target need not
                // have been reached yet.
                if (kj != null && kj > 0.0) null else "intervalKilojoules == $kj at 15 s"
            },
            Expectation("kJ interval completed on energy") {
                // The first interval has `durationSeconds = 0` and a 5 kJ target, so reaching
                // index 1 by 60 s shows it ended on energy; a missing reading defaults to 0 and
                // fails.
                val idx = (it.observations["indexAfterKj"] as? Int) ?: 0
                if (idx >= 1) null else "currentIntervalIndex == $idx, kJ interval never completed"
            },
            rideEnded(),
        ),
    )

    // ── helpers ─────────────────────────────────────────────────────────

    private fun steady(seconds: Int, pct: Double, label: String? = null) =
        Interval(type = IntervalType.STEADY, durationSeconds = seconds, label = label, powerStartPct = pct)
}
