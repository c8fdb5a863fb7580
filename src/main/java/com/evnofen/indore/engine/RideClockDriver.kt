package com.evnofen.indore.engine

import com.evnofen.indore.core.clock.CatchUpResult
import com.evnofen.indore.core.clock.RideClock
import com.evnofen.indore.core.engine.RideEngine
import com.evnofen.indore.core.model.RideConstants

/**
 * Drives a [RideClock] + [RideEngine] pair: on each tick the engine's
 * `rideElapsed` and `catchUp` are fed the elapsed time reported by the
 * [RideClock], and gaps longer than a few seconds are reported through
 * [onSuspensionGap].
 */
class RideClockDriver(
    val clock: RideClock,
    private val engine: RideEngine,
    private val onSuspensionGap: ((Double) -> Unit)? = null,
) {
    fun start() {
        // Zeroed before either starts, so the engine begins from 0, not an earlier value.
        engine.rideElapsed = 0.0
        clock.start()
        engine.start()
    }

    fun tick(): CatchUpResult {
        val result = clock.catchUp()
        // Gaps over 3 s are reported, but the engine still catches up to the full elapsed time.
        if (result.gapSeconds > RideConstants.SUSPENSION_GAP_LOG_THRESHOLD_SECONDS) {
            onSuspensionGap?.invoke(result.gapSeconds)
        }
        engine.rideElapsed = result.elapsed
        engine.catchUp(result.elapsed)
        return result
    }

    fun pause() {
        clock.pause()
        engine.pause()
    }

    fun resume() {
        clock.resume()
        engine.resume()
    }

    fun stop() {
        // Callbacks are detached first, so none fire during or after stopping.
        engine.onTargetUpdate = null
        engine.onIntervalChange = null
        engine.onPlanUpdate = null
        engine.onCountdown = null
        engine.onSessionComplete = null
        engine.stop()
        clock.stop()
    }

    fun discard() {
        stop()
    }

    fun seekTo(target: Double) {
        clock.seekTo(target)
        // Same order as tick: rideElapsed is set before the engine acts on it.
        engine.rideElapsed = target
        engine.seekToElapsed(target)
    }
}
