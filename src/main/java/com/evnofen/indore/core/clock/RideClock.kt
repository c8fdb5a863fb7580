package com.evnofen.indore.core.clock

/**
 * Drift-free elapsed-time state machine.
 *
 * Uses a **monotonic** clock so ticks are immune to wall-clock changes.
 * Elapsed time is anchored to monotonic seconds instead of an integer
 * counter, so the ride remains correct even if the system clock jumps
 * mid-workout.
 *
 * [catchUp] returns the current elapsed seconds together with the
 * distance moved since the previous catch-up.
 *
 * State machine:
 * ```
 *  idle ──start()──► running ──pause()──► paused ──resume()──► running
 *    ▲                                                            │
 *    └──────────────────────── stop() (from any state) ───────────┘
 * ```
 */
class RideClock(private val clock: MonotonicClock) {

    /** Monotonic anchor from [start]. Null means no active session. */
    var anchor: Double? = null
        private set

    /** Total accumulated paused time (completed pauses). */
    var pausedAccum: Double = 0.0
        private set

    /** If currently paused, when the pause began. Null if running or idle. */
    var pauseStartedAt: Double? = null
        private set

    /** Last known elapsed time — updated by [catchUp] and [setElapsed]. Used as
     *  fallback when the clock has not been started. */
    var liveElapsed: Double = 0.0
        private set

    /** Whether [start] has been called and no [stop] yet. */
    val isStarted: Boolean get() = anchor != null

    /** Whether the clock is currently paused. */
    val isPaused: Boolean get() = pauseStartedAt != null

    /** Start the clock from zero. */
    fun start() {
        anchor = clock.nowSeconds()
        pausedAccum = 0.0
        pauseStartedAt = null
        liveElapsed = 0.0
        // Clearing the baseline makes the first catch-up of a new session report gap 0, not a
        // delta from the old session.
        lastCatchUpElapsed = null
    }

    /** Pause — freeze elapsed at current computed value. */
    fun pause() {
        // A second pause is ignored, so the recorded pause start is never moved later.
        if (pauseStartedAt == null) {
            pauseStartedAt = clock.nowSeconds()
        }
    }

    /** Resume — add the finished pause to the paused total. */
    fun resume() {
        pauseStartedAt?.let { started ->
            pausedAccum += (clock.nowSeconds() - started)
            pauseStartedAt = null
        }
    }

    /** Stop — clear all state. Ride is over. */
    fun stop() {
        anchor = null
        pauseStartedAt = null
        pausedAccum = 0.0
        liveElapsed = 0.0
        lastCatchUpElapsed = null
    }

    /** Current elapsed seconds (monotonic-derived). Returns null if not started.
     *  Currently-running pauses are not counted. */
    fun elapsedNow(): Double? {
        val anchored = anchor ?: return null
        val now = clock.nowSeconds()
        val activePause = pauseStartedAt?.let { now - it } ?: 0.0
        // Running pauses are subtracted live, e.g. anchor 100, now 160, pausedAccum 15, pause
        // began at 150 gives 160-100-15-10 = 35. The clamp keeps the result from going below zero.
        return (now - anchored - pausedAccum - activePause).coerceAtLeast(0.0)
    }

    /** Advance [liveElapsed] to [target] (never backwards) and return it with the
     *  delta since the previous catch-up. */
    fun catchUp(target: Double): CatchUpResult {
        // A target behind liveElapsed is ignored, so that call reports gap 0.
        if (target > liveElapsed) liveElapsed = target
        // The gap is 0 on the first catch-up. Otherwise it never goes negative, because
        // liveElapsed only grows here and the baseline always equals it. For example, 10.0 then
        // 12.5 gives 2.5.
        val gap = if (lastCatchUpElapsed != null) liveElapsed - (lastCatchUpElapsed ?: 0.0) else 0.0
        lastCatchUpElapsed = liveElapsed
        return CatchUpResult(elapsed = liveElapsed, gapSeconds = gap)
    }

    /** Jump using this clock's own computed elapsed time. */
    fun catchUp(): CatchUpResult {
        val computed = elapsedNow()
        // When not started, this re-submits the last known value, so elapsed does not advance.
        return catchUp(computed ?: liveElapsed)
    }

    /**
     * Set elapsed directly (clamped at zero), also resetting the catch-up
     * baseline to the new value.
     */
    fun setElapsed(value: Double) {
        liveElapsed = value.coerceAtLeast(0.0)
        lastCatchUpElapsed = liveElapsed
    }

    /**
     * Re-anchor the monotonic clock so [elapsedNow] returns [target] seconds,
     * clearing any pause state.
     */
    fun seekTo(target: Double) {
        val clamped = target.coerceAtLeast(0.0)
        pausedAccum = 0.0
        pauseStartedAt = null
        // Back-dating the anchor with pause state cleared makes elapsedNow return exactly the
        // clamped target.
        anchor = clock.nowSeconds() - clamped
        setElapsed(clamped)
    }

    /** Tracks the last catchUp elapsed to compute delta against freshly computed value. */
    private var lastCatchUpElapsed: Double? = null
}
