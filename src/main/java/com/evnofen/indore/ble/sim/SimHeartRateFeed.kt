package com.evnofen.indore.ble.sim

import com.evnofen.indore.ble.HeartRateIngest
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.HeartRateFeed
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Simulator HR source. Owns a [HeartRateIngest] and routes every emitted sample
 * through its `ingest` method, so smoothing, stale tracking and `isSignalBad`
 * come from the shared ingest. Only the origin of the bpm samples differs.
 */
class SimHeartRateFeed(
    private val clock: MonotonicClock,
) : HeartRateFeed {
    override val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Connected(NAME))
    private val hrIngest = HeartRateIngest(clock)
    override val heartRate: StateFlow<Int> = hrIngest.heartRate

    private var profile: HRProfile = HRProfile.Constant(140)
    private var profileStartAtSeconds: Double = clock.nowSeconds()
    private var dropoutWindow: ClosedFloatingPointRange<Double>? = null
    private var job: Job? = null

    fun setProfile(newProfile: HRProfile) {
        profile = newProfile
        profileStartAtSeconds = clock.nowSeconds()
    }

    /** Schedule a signal dropout starting at [afterSeconds] into the profile and lasting [durationSeconds]. */
    fun scheduleDropout(afterSeconds: Double, durationSeconds: Double) {
        // The range includes both ends and stays set after it has passed. A negative duration
        // gives an empty range, so no dropout happens.
        dropoutWindow = afterSeconds..(afterSeconds + durationSeconds)
    }

    fun start(scope: CoroutineScope) {
        // Cancel first so that repeated start calls never run two loops.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                tick()
                delay(1000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Drive one step. */
    fun tick() {
        // Time counts from the last setProfile call, or from construction, so a new profile
        // restarts both the curve and the dropout window.
        val t = clock.nowSeconds() - profileStartAtSeconds
        val window = dropoutWindow
        if (window != null && t in window) {
            // Mimic a dropout via the shared `teardown()` contract.
            hrIngest.teardown()
            // Returning here skips the profile, so teardown repeats on every tick inside the
            // window.
            return
        }
        val target = profile.bpmAt(t)
        // A non-positive target feeds nothing and leaves a gap in the samples.
        if (target > 0) hrIngest.ingest(target)
    }

    // Delegate to the shared ingest.
    override fun ingest(bpm: Int) = hrIngest.ingest(bpm)

    override fun isStale(afterSeconds: Double): Boolean = hrIngest.isStale(afterSeconds)
    override fun isSignalBad(staleAfterSeconds: Double, frozenAfterSeconds: Double): Boolean =
        hrIngest.isSignalBad(staleAfterSeconds, frozenAfterSeconds)
    override fun teardown() = hrIngest.teardown()

    companion object {
        const val NAME = "Sim HR"
    }
}
