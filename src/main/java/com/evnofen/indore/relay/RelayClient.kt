/*
 * Sends a ride's plan, state, interval, countdown, event and trainer-data messages to a relay
 * transport, serializing each to JSON and posting it in its own coroutine on the supplied scope,
 * so a retrying message does not hold back later ones. Callers drive the session: start resets it
 * and announces the plan, tick streams trainer data, and pause, resume and stop flip flags that
 * decide which later calls send anything. The last plan and interval change are remembered so
 * tick, resume and foregroundResync can re-announce context.
 */
package com.evnofen.indore.relay

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.core.wire.CountdownMessage
import com.evnofen.indore.core.wire.IntervalChangeMessage
import com.evnofen.indore.core.wire.RideEventMessage
import com.evnofen.indore.core.wire.RideStateMessage
import com.evnofen.indore.core.wire.TrainerDataMessage
import com.evnofen.indore.core.wire.WorkoutPlanMessage
import com.evnofen.indore.core.wire.wireJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer

/**
 * Orchestrates relay message delivery during a ride. State messages
 * (started/paused/resumed/stopped) use guaranteed delivery (up to 3 retries
 * with backoff); other messages fire-and-forget.
 */
class RelayClient(
    private val transport: RelayTransport,
    private val scope: CoroutineScope,
    private val log: RelayLog = RelayLog.NONE,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val delayMs: suspend (Long) -> Unit = { delay(it) },
) {

    // Set only by start and passed to every builder that takes a mode.
    private var modeState: RideModeState = RideModeState()
    // Kept even after stop so a later re-sync or start sees current context.
    private var lastPlan: RelayPlanContext? = null
    private var lastIntervalChange: IntervalChangeMessage? = null
    // Counts only ticks that actually sent data, so paused time does not advance the re-sync
    // cycle.
    private var tickCount = 0
    private var stopped = false
    private var paused = false
    // Null whenever not paused; resume treats a missing value as a zero-length pause.
    private var pauseStartedAtMs: Long? = null

    // Resets every flag, so start also reopens a client after stop for a new ride.
    fun start(plan: RelayPlanContext, mode: RideModeState) {
        modeState = mode
        lastPlan = plan
        lastIntervalChange = null
        tickCount = 0
        stopped = false
        paused = false
        pauseStartedAtMs = null

        enqueue(RelayMessageBuilder.workoutPlan(plan, mode), retry = false)
        enqueue(RideStateMessage(state = RideStateMessage.STARTED), retry = true)
    }

    /** Fire-and-forget trainer data with periodic context re-sync. */
    fun tick(ctx: RelayTrainerContext) {
        if (stopped || paused) return

        enqueue(RelayMessageBuilder.trainerData(ctx, modeState), retry = false)
        tickCount++

        if (tickCount % CONTEXT_REPOST_TICKS == 0) {
            lastPlan?.let { enqueue(RelayMessageBuilder.workoutPlan(it, modeState), retry = false) }
            enqueue(RideStateMessage(state = RideStateMessage.STARTED), retry = false)
            lastIntervalChange?.let { enqueue(it, retry = false) }
        }
    }

    fun intervalChange(interval: Interval, displayIndex: Int, intervalElapsedSeconds: Int) {
        val msg = RelayMessageBuilder.intervalChange(interval, displayIndex, intervalElapsedSeconds, modeState)
        // Recorded even when stopped or paused, so later re-syncs send the newest interval.
        lastIntervalChange = msg
        if (!stopped) enqueue(msg, retry = false)
    }

    fun planUpdate(plan: RelayPlanContext) {
        lastPlan = plan
        if (!stopped) enqueue(RelayMessageBuilder.workoutPlan(plan, modeState), retry = false)
    }

    /** Fire-and-forget countdown; skipped while paused or stopped. */
    fun countdown(seconds: Int, pendingCard: Interval?) {
        if (stopped || paused) return
        enqueue(RelayMessageBuilder.countdown(seconds, pendingCard), retry = false)
    }

    // Unlike countdown, events are still sent while paused.
    fun rideEvent(elapsedSeconds: Int, message: String) {
        if (stopped) return
        enqueue(RelayMessageBuilder.rideEvent(elapsedSeconds, message), retry = false)
    }

    fun pause() {
        if (stopped || paused) return
        paused = true
        pauseStartedAtMs = nowMs()
        enqueue(RideStateMessage(state = RideStateMessage.PAUSED), retry = true)
    }

    fun resume() {
        if (stopped || !paused) return
        // Example: paused at 10_000 ms and resumed at 45_000 ms gives 35_000, above the 30_000
        // threshold, so context is re-posted; exactly 30_000 is not.
        val pausedFor = pauseStartedAtMs?.let { nowMs() - it } ?: 0L
        paused = false
        pauseStartedAtMs = null

        enqueue(RideStateMessage(state = RideStateMessage.RESUMED), retry = true)

        // Long pause: re-announce plan and interval context.
        if (pausedFor > PAUSE_CONTEXT_REPOST_THRESHOLD_MS) {
            lastPlan?.let { enqueue(RelayMessageBuilder.workoutPlan(it, modeState), retry = false) }
            lastIntervalChange?.let { enqueue(it, retry = false) }
        }
    }

    fun stop() {
        if (stopped) return
        stopped = true
        // Stopping while paused sends only STOPPED, with no RESUMED first.
        paused = false
        pauseStartedAtMs = null
        enqueue(RideStateMessage(state = RideStateMessage.STOPPED), retry = true)
    }

    /** Re-sync ride state and context after returning to the foreground. */
    fun foregroundResync(ctx: RelayTrainerContext, riding: Boolean) {
        if (stopped) return
        // Sends the state chosen by the caller without touching the paused flag, so tick and
        // countdown gating stays as it was.
        enqueue(RideStateMessage(state = if (riding) RideStateMessage.RESUMED else RideStateMessage.PAUSED), retry = true)
        lastPlan?.let { enqueue(RelayMessageBuilder.workoutPlan(it, modeState), retry = false) }
        lastIntervalChange?.let { enqueue(it, retry = false) }
        enqueue(RelayMessageBuilder.trainerData(ctx, modeState), retry = false)
    }

    /** State messages retry up to 3x with 500ms backoff. */
    private inline fun <reified T> enqueue(message: T, retry: Boolean) {
        // Encoding happens at call time using the serializer for the static type T, so the body
        // reflects the message as it was when enqueued.
        val body = wireJson.encodeToString(wireJson.serializersModule.serializer(), message)
        scope.launch { deliver(body, retry) }
    }

    private suspend fun deliver(body: String, retry: Boolean) {
        // With retry on, a message is posted at most four times: attempts 0, 1 and 2 fail and wait
        // 500 ms each, and failure at attempt 3 gives up.
        var attempt = 0
        while (true) {
            try {
                transport.post(body)
                return
            } catch (e: Exception) {
                // Falls back to the exception's class name when it carries no message.
                val error = e.message ?: e.javaClass.simpleName
                log.warn("relay post failed", mapOf("error" to error))
                if (!retry || attempt >= MAX_STATE_RETRIES) return
                attempt++
                delayMs(RETRY_BACKOFF_MS)
            }
        }
    }

    companion object {
        const val CONTEXT_REPOST_TICKS = 60
        const val PAUSE_CONTEXT_REPOST_THRESHOLD_MS = 30_000L
        const val MAX_STATE_RETRIES = 3
        const val RETRY_BACKOFF_MS = 500L
    }
}
