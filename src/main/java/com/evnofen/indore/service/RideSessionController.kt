/*
 * Runs one indoor ride session as a phase machine. The path is IDLE to RIDING, RIDING and PAUSED
 * back and forth, then FINISHED, then IDLE again, and discard goes straight from RIDING or PAUSED
 * to IDLE. Most public controls launch a coroutine on `scope` and re-check `_phase` inside it.
 * startRide saves the setup, then startRideAsync checks credits, captures HR mode, resets per-ride
 * state, loads the plan and starts the recorder, relay and engine. Each `tick` advances the clock,
 * records a sample, adds up kilojoules, relays live context, drives the HR coach and rebuilds the
 * notification. Engine callbacks wired at start feed the relay and raise `pendingStop`, which the
 * next tick or skip turns into `stop`.
 */
package com.evnofen.indore.service

import android.os.SystemClock
import com.evnofen.indore.ble.PowerMatch
import com.evnofen.indore.core.clock.RideClock
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.engine.RideEngineState
import com.evnofen.indore.core.model.BaseRideConfig
import com.evnofen.indore.core.model.HRResistanceLevel
import com.evnofen.indore.core.model.HRZone
import com.evnofen.indore.core.model.RideConstants
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.core.model.RidePhase
import com.evnofen.indore.core.model.RideZone
import com.evnofen.indore.engine.HRBandCoach
import com.evnofen.indore.engine.HRModePlan
import com.evnofen.indore.engine.HRPrompt
import com.evnofen.indore.engine.IntervalEngineImpl
import com.evnofen.indore.engine.RideClockDriver
import com.evnofen.indore.engine.TrainerTargetRouter
import com.evnofen.indore.recording.RideRecorder
import com.evnofen.indore.relay.RelayClient
import com.evnofen.indore.relay.RelayPlanContext
import com.evnofen.indore.relay.RelayTrainerContext
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Mutable fields such as `setup`, `kjAccum`, `pendingStop` and `foreground` are touched both from
 * coroutines on `scope` and directly by the non-launching methods (`setForeground`,
 * `onBackground`, `qaSeek`'s guard, `onTrainerPacketWake`).
 */
class RideSessionController internal constructor(
    private val engine: IntervalEngineImpl,
    clock: RideClock,
    private val coordinator: DeviceCoordinator,
    private val powerMatch: PowerMatch,
    private val modeState: RideModeState,
    private val hrResistance: HRResistanceLevel,
    private val hrCoach: HRBandCoach,
    private val relay: RelayClient,
    internal val recorder: RideRecorderPort,
    internal val activeRide: ActiveRidePort,
    private val pendingSession: PendingSessionPort,
    internal val profile: ProfilePort,
    private val tokenRefresher: TokenRefresher,
    internal val debugLog: RideDebugLog,
    private val scope: CoroutineScope,
) {
    /**
     * The lambda gets the length of a recovered suspension gap in seconds and logs it rounded, so
     * 12.6 is logged as "13".
     */
    private val clockDriver = RideClockDriver(clock, engine) { gapSeconds ->
        debugLog.warn("suspension gap recovered", mapOf("seconds" to gapSeconds.roundToInt().toString()))
    }

    /** Trainer targets pass through [powerMatchAdjust] before they are written. */
    private val router = TrainerTargetRouter(
        modeState = modeState,
        hrResistance = hrResistance,
        trainerControl = coordinator.trainerControl,
        ::powerMatchAdjust,
    )

    /**
     * This is the authoritative phase; launched controls read it again after they start, so a tap
     * queued behind a stop sees the new phase.
     */
    private val _phase = MutableStateFlow(RidePhase.IDLE)
    val phase: StateFlow<RidePhase> = _phase.asStateFlow()

    /**
     * A getter, so it always exposes the engine's own live state flow rather than a copy taken at
     * construction.
     */
    val rideState: StateFlow<RideEngineState> get() = engine.state

    /**
     * Set true when a ride starts and false on stop, discard and reset to idle.
     */
    private val _keepScreenOn = MutableStateFlow(false)
    val keepScreenOn: StateFlow<Boolean> = _keepScreenOn.asStateFlow()

    /**
     * Null while idle or finished; rebuilt every riding tick, while pause and resume only flip
     * `paused` on an existing model.
     */
    private val _notification = MutableStateFlow<RideNotificationModel?>(null)
    val notification: StateFlow<RideNotificationModel?> = _notification.asStateFlow()

    /** One-shot HR-coach cue events. */
    private val _hrPrompts = MutableSharedFlow<HRPrompt>(extraBufferCapacity = 4)
    /**
     * With no buffer room left, `tryEmit` returns false and the prompt is dropped; with no
     * collectors it is lost, since there is no replay.
     */
    val hrPrompts: SharedFlow<HRPrompt> = _hrPrompts.asSharedFlow()

    /** One-shot resistance-nudge toasts ("More/Less resistance"). */
    private val _resistanceToasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * Same one-shot rules as the HR prompts: a buffer of 4, no replay, and overflow is dropped.
     */
    val resistanceToasts: SharedFlow<String> = _resistanceToasts.asSharedFlow()

    /** Out-of-credits gate: emits instead of starting a ride the rider can't take. */
    private val _outOfCredits = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Emitted once per refused start; the phase stays IDLE, so the rider can tap start again.
     */
    val outOfCredits: SharedFlow<Unit> = _outOfCredits.asSharedFlow()

    /**
     * Internal so the stop path can publish the result; resetToIdle clears it back to null.
     */
    internal val _lastStopResult = MutableStateFlow<RideRecorder.StopResult?>(null)
    val lastStopResult: StateFlow<RideRecorder.StopResult?> = _lastStopResult.asStateFlow()

    val isHrRide: Boolean get() = modeState.isHR
    val hrBandLowBpm: Int? get() = modeState.hrLowBpm
    val hrBandHighBpm: Int? get() = modeState.hrHighBpm
    val rideFtp: Int? get() = engine.ftp
    /**
     * Rounds the running total, e.g. 123.46 kJ reads as 123 and 123.5 as 124.
     */
    val rideKilojoules: Int get() = kjAccum.roundToInt()

    /**
     * Replaced by startRide and by a pending-session swap; cooldown, the notification and the stop
     * path read it.
     */
    private var setup: RideSetup = RideSetup()
    /**
     * Zeroed only at ride start, so the last ride's total stays readable after reset to idle.
     */
    private var kjAccum: Double = 0.0

    /** FTHR captured at ride start. */
    var rideFthr: Int? = null
        private set

    /**
     * Gates the HR coach's active flag and suppresses packet-driven wake ticks while in the
     * foreground.
     */
    private var foreground: Boolean = true
    /**
     * Starts at 0, and since elapsedRealtime counts from boot, the first background wake always
     * passes the gap check.
     */
    private var lastBackgroundTickMs: Long = 0L
    /**
     * Raised by the engine's session-complete callback; cleared and turned into `stop` by
     * drainPendingStop.
     */
    private var pendingStop: Boolean = false
    /**
     * Kept so a second start tap sees a start still in flight, which is still IDLE at that point.
     */
    private var startJob: Job? = null

    /** Applies a manual power offset. Only valid during RIDING. */
    fun adjustManualOffset(deltaWatts: Int) {
        // Unlike most controls, the phase is checked on the caller's thread before launching, not
        // inside the coroutine.
        if (_phase.value != RidePhase.RIDING) return
        scope.launch { engine.applyManualOffset(deltaWatts) }
    }

    // Start ride

    fun startRide(setup: RideSetup) {
        // Setup is stored before launching so controls and the notification read it once the ride
        // runs.
        // A start still reading the profile counts as started, so a second tap starts nothing.
        if (_phase.value != RidePhase.IDLE || startJob?.isActive == true) return
        this.setup = setup
        startJob = scope.launch { startRideAsync(setup) }
    }

    private suspend fun startRideAsync(setup: RideSetup) {
        // The start uses the cached profile, so credits, FTP and FTHR come from whatever copy is
        // already held.
        val riderProfile = profile.cached()
        // Out-of-credits gate: checked before anything else mutates.
        if (!riderProfile.canRide) {
            // Returns before any state is touched, leaving IDLE and the previous ride's fields in
            // place.
            _outOfCredits.tryEmit(Unit)
            return
        }
        // Group context is fixed to false here; when the capture has no band, the low and high
        // bounds become null below.
        val hrCapture = HrModeCapture.capture(
            explicitFlag = setup.hrMode,
            isUserSession = setup.isSession,
            groupContextActive = false,
            useAbsoluteBpm = setup.useAbsoluteTarget,
            hrZone = setup.hrZone,
            absoluteBpm = setup.absoluteBpm,
            fthr = riderProfile.fthr,
        )
        // modeState is filled before loadPlan, which picks the HR placeholder plan by
        // `modeState.isHR`, and before the recorder and relay receive it.
        modeState.isHR = hrCapture.isHR
        modeState.hrLowBpm = hrCapture.band?.lowBpm
        modeState.hrHighBpm = hrCapture.band?.highBpm
        hrResistance.reset()
        hrCoach.reset()
        rideFthr = riderProfile.fthr
        kjAccum = 0.0
        // Clears a completion flag left from an earlier ride, so a stale flag can't stop the new
        // ride on its first tick.
        pendingStop = false
        // Controls and ticks accept RIDING from this point, before the plan is loaded and the
        // engine started.
        _phase.value = RidePhase.RIDING
        _keepScreenOn.value = true
        debugLog.start()

        // An FTP of zero or below is treated as missing (null).
        engine.ftp = riderProfile.ftp?.takeIf { it > 0 }
        engine.rideElapsed = 0.0
        clockDriver.clock.start()
        // Callbacks are wired before loadPlan and engine.start, so any target, plan or interval
        // event those raise is routed to the router and relay.
        wireEngineCallbacks()

        // Load plan into engine (session / HR placeholder / absolute / default)
        loadPlan(setup, riderProfile.ftp)

        // Power-match runs only with a connected power meter
        val pm = coordinator.powerMeter.connectionState.value.isConnected
        // PowerMatch runs only when enabled and a power meter is connected at this moment; the
        // offset is reset either way, so no offset carries over from an earlier ride.
        if (setup.powerMatchEnabled && pm) {
            powerMatch.activate()
        } else {
            powerMatch.deactivate()
        }
        powerMatch.resetOffset()

        // Recorder start
        val sess = setup.session
        recorder.start(
            ftp = riderProfile.ftp,
            fthr = riderProfile.fthr,
            isHRRide = modeState.isHR,
            trainerName = connectedName(DeviceType.TRAINER),
            powerMeterName = connectedName(DeviceType.POWER_METER),
            sessionId = sess?.id,
            sessionName = sess?.name,
            isSuggested = sess?.isSuggested ?: false,
            rideModeState = modeState,
        )
        // Started after loadPlan so planContext reads the freshly loaded intervals.
        relay.start(plan = planContext(), mode = modeState)

        engine.start()

        // Trainer packets wake the tick while the app is in the background.
        coordinator.trainer.onPacket = { onTrainerPacketWake() }

        // Device and active-ride setup continues off the start path.
        scope.launch { deferredSetup() }
    }

    // Deferred setup

    internal suspend fun deferredSetup() {
        // Cancels a disconnect scheduled by the previous stop or discard, so accessories stay up
        // for this ride.
        coordinator.cancelAccessoryDisconnect()
        // Reconnect any devices that dropped
        coordinator.reconnectDisconnected()
        // Asks for trainer control after reconnecting, so a dropped trainer can come back first.
        coordinator.trainerControl.requestControl()
        // Register the active ride. Failures never interrupt the ride.
        try {
            activeRide.register()
        } catch (t: Throwable) {
            // A throwable with no message is logged with an empty error string.
            debugLog.warn("active-ride register failed", mapOf("error" to (t.message ?: "")))
        }
        // Runs last, after devices and the active ride are set up.
        swapPendingSessionIfAny()
    }

    /**
     * If a pending session is waiting, swap its interval set into the running
     * ride without resetting elapsed time.
     */
    private suspend fun swapPendingSessionIfAny() {
        // A failed fetch counts the same as having no pending session.
        val pending = try {
            pendingSession.fetch()
        } catch (_: Throwable) {
            null
        }
        pending ?: return
        // Phase is re-checked after the suspending fetch because the ride may have stopped or been
        // discarded meanwhile.
        if (_phase.value != RidePhase.RIDING && _phase.value != RidePhase.PAUSED) return

        // Update ride setup session name for notification display
        setup = setup.copy(
            session = SessionToRide(
                id = pending.workoutId,
                name = pending.workoutName,
                intervals = pending.intervals,
            ),
        )
        // Swaps intervals while keeping elapsed time, then marks the recording as no longer in
        // ride mode.
        engine.swapToPendingSession(pending.intervals, modeState)
        recorder.setRideMode(false)
        try {
            // A failed clear is ignored and does not undo the swap.
            pendingSession.clear()
        } catch (_: Throwable) {
        }
    }

    // Controls

    fun pause() {
        scope.launch {
            if (_phase.value != RidePhase.RIDING) return@launch
            _phase.value = RidePhase.PAUSED
            // Clock first, then the HR coach and relay, so nothing downstream sees time advance
            // while paused.
            clockDriver.pause()
            hrCoach.pauseReset()
            relay.pause()
            // Only an existing notification is updated; a null one stays null until the next
            // riding tick.
            _notification.value = _notification.value?.copy(paused = true)
        }
    }

    fun resume() {
        scope.launch {
            if (_phase.value != RidePhase.PAUSED) return@launch
            // Unlike pause, resume leaves the HR coach alone, since pause already reset it.
            _phase.value = RidePhase.RIDING
            clockDriver.resume()
            relay.resume()
            _notification.value = _notification.value?.copy(paused = false)
        }
    }

    fun skip() {
        scope.launch {
            // Guard on authoritative state.
            if (_phase.value != RidePhase.RIDING) return@launch
            // Draining right after the skip stops the ride now if a completion is flagged, instead
            // of waiting up to a tick.
            engine.skipToNextInterval()
            drainPendingStop()
        }
    }

    fun cooldown() {
        scope.launch {
            if (_phase.value != RidePhase.RIDING) return@launch
            // A setup with zero or negative cooldown minutes makes this a no-op.
            if (setup.cooldownMinutes <= 0) return@launch
            engine.appendCooldownAndStop(setup.cooldownMinutes)
        }
    }

    fun nudgeHrResistance(harder: Boolean) {
        scope.launch {
            // Only HR rides take resistance nudges; the toast fires after the router call whatever
            // level results.
            if (!modeState.isHR) return@launch
            router.nudgeHrResistance(harder)
            _resistanceToasts.tryEmit(if (harder) "More resistance" else "Less resistance")
        }
    }

    fun stop() {
        scope.launch {
            val current = _phase.value
            if (current != RidePhase.RIDING && current != RidePhase.PAUSED) return@launch
            // Each display interval is copied for non-HR, non-steady rides, so later engine
            // changes don't alter what finishStop receives; otherwise null is passed.
            val userEditedIntervals = if (!modeState.isHR && !engine.state.value.isSteadyPower) {
                engine.state.value.displayIntervals.map { it.copy() }
            } else null
            // Relay and clock stop before the trainer target clears, so no further tick-driven
            // targets go out.
            relay.stop()
            clockDriver.stop()
            coordinator.trainerControl.clearDesiredTarget()
            // Packet wakes end with the ride.
            coordinator.trainer.onPacket = null
            // A later start's deferredSetup cancels this scheduled disconnect.
            coordinator.scheduleAccessoryDisconnect()
            _keepScreenOn.value = false
            _notification.value = null
            // FINISHED publishes before the recording is persisted.
            _phase.value = RidePhase.FINISHED
            // Persisting runs in its own coroutine, so this control finishes without waiting for
            // it.
            scope.launch { finishStop(userEditedIntervals) }
        }
    }

    fun discard() {
        scope.launch {
            val current = _phase.value
            if (current != RidePhase.RIDING && current != RidePhase.PAUSED) return@launch
            relay.stop()
            // The clock is discarded instead of stopped, and no user-edited interval snapshot is
            // taken.
            clockDriver.discard()
            coordinator.trainerControl.clearDesiredTarget()
            coordinator.trainer.onPacket = null
            coordinator.scheduleAccessoryDisconnect()
            // Discard the recording in the background, then reset to idle.
            scope.launch { discardSession() }
            // Resets at once; the discardSession launched above may still be running.
            resetToIdle()
        }
    }

    /** User dismissed the finished screen → back to IDLE. */
    fun done() {
        scope.launch {
            // Only a finished ride can be dismissed; RIDING or PAUSED must go through stop or
            // discard.
            if (_phase.value != RidePhase.FINISHED) return@launch
            resetToIdle()
        }
    }

    private fun resetToIdle() {
        // rideFthr and kjAccum are not cleared here; the next start overwrites them.
        modeState.clear()
        engine.rideElapsed = 0.0
        _keepScreenOn.value = false
        _notification.value = null
        _lastStopResult.value = null
        // IDLE is published last, so observers see the cleared flags and notification first.
        _phase.value = RidePhase.IDLE
    }

    // 1s tick

    /** One ride tick; does nothing unless RIDING. */
    suspend fun tick() {
        // Guard on authoritative state.
        if (_phase.value != RidePhase.RIDING) return
        // Refresh the session token before it expires.
        tokenRefresher.refreshIfExpiringSoon()
        // Advance the ride clock first
        clockDriver.tick()

        // A flagged completion ends the tick before any sample is recorded or relayed.
        if (pendingStop) {
            drainPendingStop()
            return
        }

        val s = engine.state.value
        // Whole seconds by flooring, e.g. 59.9 s is recorded as second 59.
        val elapsed = floor(s.liveRideElapsed).toInt()
        val powerMeterConnected = coordinator.powerMeter.connectionState.value.isConnected
        val tPwrInt = coordinator.trainer.trainerData.value?.power
        val pPwrInt = coordinator.powerMeter.instantPower.value
        // Power meter readings win whenever it is connected; otherwise the trainer's power is
        // used, which may be null.
        val power = if (powerMeterConnected) pPwrInt else tPwrInt
        val power3s = if (powerMeterConnected) coordinator.powerMeter.smoothedPower.value else coordinator.trainer.smoothedPower.value
        val cadence = coordinator.trainer.trainerData.value?.cadence
        val speed = coordinator.trainer.trainerData.value?.speed
        val hr = coordinator.heartRate.heartRate.value
        // PowerMatch counts only while activated and while the power meter is still connected.
        val pmActive = powerMatch.isActive && powerMeterConnected

        // PowerMatch: feed smoothed samples, then read the current offset
        val tPwr3s = coordinator.trainer.smoothedPower.value
        val pPwr3s = coordinator.powerMeter.smoothedPower.value
        // Samples are fed only when both smoothed powers exist and are positive, so zeros from
        // coasting don't skew the offset.
        if (pmActive && tPwr3s != null && pPwr3s != null && tPwr3s > 0 && pPwr3s > 0) {
            powerMatch.addSample(tPwr3s, pPwr3s)
        }
        // The rounded offset goes to the recorder and relay only while PowerMatch is active; else
        // null.
        val offset = if (pmActive) powerMatch.currentOffset.roundToInt() else null

        // Recorder per-second append
        recorder.recordTick(
            elapsedSeconds = elapsed,
            power = power,
            cadence = cadence?.roundToInt(),
            heartRate = hr.takeIf { it > 0 },
            targetPower = s.targetPowerWatts,
            trainerPower = if (pmActive) tPwrInt else null,
            pmPower = if (pmActive) pPwrInt else null,
            powerMatchOffset = offset,
        )

        // Accumulate kJ (1 W = 1 J; /1000 = kJ)
        if (power != null && power > 0) {
            // Only positive power counts; at one tick per second, 250 W adds 0.25 kJ.
            engine.reportActualPower(power)
            kjAccum += power / 1000.0
        }

        // Non-HR rides always report a good signal, whatever the strap reads.
        val hrSignalBad = modeState.isHR && isHrSignalBad(hr)
        // Relay the live trainer context.
        relay.tick(
            buildTrainerContext(
                state = s,
                power = power3s,
                cadence = cadence,
                hr = hr,
                speed = speed,
                ftp = engine.ftp,
                fthr = rideFthr,
                tPwrOverride = if (pmActive) tPwrInt else null,
                pPwrOverride = if (pmActive) pPwrInt else null,
                pmOffsetOverride = if (pmActive) offset else null,
                hrSignalBad = hrSignalBad,
            ),
        )

        // Coached after the relay tick, using the same signal verdict.
        tickHrCoach(s, hr, cadence, hrSignalBad)

        // Notification
        _notification.value = buildNotification(s)
    }

    /**
     * Runs one [tick] on the controller's scope.
     */
    fun requestTick() { scope.launch { tick() } }

    /**
     * Runs the deferred [stop] once the engine has reported the session complete.
     */
    private fun drainPendingStop() {
        // The flag is cleared before calling stop, so a later tick or skip can't request a second
        // stop; stop itself launches, so the ride ends asynchronously.
        if (pendingStop) {
            pendingStop = false
            stop()
        }
    }

    // HR coach

    private fun tickHrCoach(
        s: RideEngineState,
        hr: Int,
        cadence: Double?,
        hrSignalBad: Boolean,
    ) {
        if (!modeState.isHR) return
        // Coaching needs a low bound; the high bound may be null and is passed as-is.
        val band = modeState.hrLowBpm ?: return
        val interval = s.currentInterval
        // The coach may hold prompts back for the current interval's label, and then update is not
        // called this tick.
        if (hrCoach.suppressedByCooldown(interval?.label)) return
        // Ride elapsed serves both as `rideElapsed` and as `now`; the coach is inactive in the
        // background or with a bad signal.
        val prompt = hrCoach.update(
            rideElapsed = s.liveRideElapsed,
            hr = hr,
            lowBpm = band,
            highBpm = modeState.hrHighBpm,
            cadence = cadence,
            now = s.liveRideElapsed,
            active = foreground && !hrSignalBad,
        )
        // A dropped emission loses the prompt; the coach is not told.
        if (prompt != null) _hrPrompts.tryEmit(prompt)
    }

    /** HR signal is good only when connected, above 0 and not flagged bad by the feed. */
    private fun isHrSignalBad(hr: Int): Boolean =
        !coordinator.heartRate.connectionState.value.isConnected || hr <= 0 ||
            coordinator.heartRate.isSignalBad()

    // Background / foreground

    fun setForeground(value: Boolean) {
        // Sets the flag only; unlike onForeground it triggers no resync.
        foreground = value
    }

    /**
     * The flag is set at once; the resync runs later on the scope after a phase re-check.
     */
    fun onForeground() {
        foreground = true
        scope.launch {
            val current = _phase.value
            if (current != RidePhase.RIDING && current != RidePhase.PAUSED) return@launch
            // Recompute clock and trainer target only while RIDING; PAUSED does not advance.
            if (current == RidePhase.RIDING) {
                // Ticking the clock first lets the recomputed trainer target match the current
                // elapsed time.
                clockDriver.tick()
                coordinator.trainerControl.resyncTargetPower(true)
            }
            // Runs for PAUSED too, with riding false.
            relay.foregroundResync(foregroundResyncContext(), riding = current == RidePhase.RIDING)
        }
    }

    fun onBackground() {
        foreground = false
        // Only live rides tell the recorder about backgrounding; idle or finished rides don't.
        if (_phase.value == RidePhase.RIDING || _phase.value == RidePhase.PAUSED) {
            recorder.onBackgrounded()
        }
    }

    /**
     * Per trainer packet while backgrounded, runs a [tick] at most once per
     * [BACKGROUND_WAKE_MIN_GAP_MS].
     */
    private fun onTrainerPacketWake() {
        // Packets at 0, 400 and 950 ms give ticks at 0 and 950 ms, since 400 is under the 900 ms
        // gap.
        if (foreground || _phase.value != RidePhase.RIDING) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastBackgroundTickMs < BACKGROUND_WAKE_MIN_GAP_MS) return
        lastBackgroundTickMs = now
        scope.launch { tick() }
    }

    /**
     * Recovers orphaned recordings via [recorder].
     */
    suspend fun recoverOrphans(): List<String> = recorder.recoverOrphans()

    /**
     * QA seek: jumps the ride to an absolute elapsed second. Gated to
     * RIDING/PAUSED — never seek a finished or idle ride.
     */
    fun qaSeek(seconds: Double) {
        // Guarded before launch; the clock is moved before the engine, so the engine seeks against
        // the new clock time.
        val current = _phase.value
        if (current != RidePhase.RIDING && current != RidePhase.PAUSED) return
        scope.launch {
            clockDriver.clock.seekTo(seconds)
            engine.seekToElapsed(seconds)
        }
    }

    // Engine callbacks

    private fun wireEngineCallbacks() {
        // Engine target updates go through the shared router.
        engine.onTargetUpdate = router::onTargetUpdate
        // Interval elapsed is floored to whole seconds, e.g. 29.8 is relayed as 29.
        engine.onIntervalChange = { interval, displayIndex, intervalElapsed ->
            relay.intervalChange(interval, displayIndex, floor(intervalElapsed).toInt())
        }

        // Re-post the plan on live plan mutations.
        engine.onPlanUpdate = { relay.planUpdate(planContext()) }

        // Countdown seconds and the pending card go to the relay unchanged.
        engine.onCountdown = { seconds, pendingCard ->
            relay.countdown(seconds, pendingCard)
        }

        // The engine reports the last interval elapsed; the next tick drains the stop.
        engine.onSessionComplete = {
            pendingStop = true
        }
    }

    /**
     * Order of choice: explicit session, then HR placeholder, then absolute watts, then zone-based
     * default ride.
     */
    private fun loadPlan(setup: RideSetup, ftp: Int?) {
        val session = setup.session
        if (session != null) {
            engine.loadSession(session.intervals)
        } else if (modeState.isHR) {
            // HR rides start from a nominal power percentage for the chosen zone or absolute mode.
            val pct = HRModePlan.nominalPowerPct(
                useAbsoluteBpm = setup.useAbsoluteTarget,
                hrZone = HRZone.fromNumber(setup.hrZone),
            )
            engine.loadDefaultRide(HRModePlan.placeholderConfig(pct))
        } else if (setup.useAbsoluteTarget) {
            // A missing or non-positive FTP falls back to the constant FTP, so the percentage
            // never divides by zero.
            val effectiveFtp = ftp?.takeIf { it > 0 } ?: RideConstants.FTP_CONVERSION_FALLBACK_WATTS
            // For example, 200 W with an FTP of 250 gives 200 / 250 × 100 = 80%.
            val effectivePct = setup.absoluteWatts.toDouble() / effectiveFtp.toDouble() * 100.0
            engine.loadDefaultRide(
                BaseRideConfig(
                    warmupMinutes = setup.warmupMinutes,
                    cooldownMinutes = setup.cooldownMinutes,
                    // Absolute watts hold one steady target.
                    variance = false,
                    zone = RideZone.Z2,
                    steadyPowerPct = effectivePct,
                ),
            )
        } else {
            // With no session, HR or absolute target, the ride uses the chosen power zone with the
            // default variance.
            engine.loadDefaultRide(
                BaseRideConfig(
                    warmupMinutes = setup.warmupMinutes,
                    cooldownMinutes = setup.cooldownMinutes,
                    zone = RideZone.fromNumber(setup.powerZone),
                ),
            )
        }
    }

    // Relay context builders

    private fun planContext(): RelayPlanContext {
        val s = engine.state.value
        // Steady-power rides carry the flat target percentage.
        val flatPct = if (s.isSteadyPower) {
            // Steady rides take the first display interval's start percentage; an empty list gives
            // null.
            s.displayIntervals.firstOrNull()?.powerStartPct
        } else {
            null
        }
        return RelayPlanContext(
            displayIntervals = s.displayIntervals,
            isBaseRide = !s.isUserSession,
            isSteadyPower = s.isSteadyPower,
            steadyPowerPct = flatPct,
        )
    }

    private fun buildTrainerContext(
        state: RideEngineState,
        power: Int?,
        cadence: Double?,
        hr: Int,
        speed: Double?,
        ftp: Int?,
        fthr: Int?,
        tPwrOverride: Int? = null,
        pPwrOverride: Int? = null,
        pmOffsetOverride: Int? = null,
        hrSignalBad: Boolean = false,
    ): RelayTrainerContext {
        // Elapsed and remaining times are floored; the next-interval label and power are sent only
        // while a countdown is running.
        return RelayTrainerContext(
            elapsedSeconds = floor(state.liveRideElapsed).toInt(),
            power = power,
            cadence = cadence,
            heartRate = hr,
            speed = speed,
            targetPowerWatts = state.targetPowerWatts,
            targetPct = state.targetPowerPct,
            ftp = ftp,
            fthr = fthr,
            zoneColorWire = state.zoneColorWire,
            intervalElapsedSeconds = floor(state.displayIntervalElapsed).toInt(),
            intervalRemainingSeconds = state.intervalRemaining?.let { floor(it).toInt() },
            trainerPower = tPwrOverride,
            pmPower = pPwrOverride,
            powerMatchOffset = pmOffsetOverride,
            kilojoules = kjAccum.roundToInt(),
            intervalKilojoules = state.intervalKilojoules,
            countdownSeconds = state.countdownSeconds,
            countdownNextLabel = if (state.countdownSeconds != null) state.nextDisplayInterval?.label else null,
            countdownNextPowerPct = if (state.countdownSeconds != null) state.nextDisplayInterval?.powerStartPct else null,
            heartRateSignalBad = hrSignalBad,
        )
    }

    /**
     * Trainer context for the relay resync on return to the foreground; the
     * PowerMatch fields are left out.
     */
    private fun foregroundResyncContext(): RelayTrainerContext {
        // Uses smoothed power from the meter if connected, else from the trainer, matching what
        // tick relays.
        val s = engine.state.value
        val hr = coordinator.heartRate.heartRate.value
        val power = if (coordinator.powerMeter.connectionState.value.isConnected) {
            coordinator.powerMeter.smoothedPower.value
        } else {
            coordinator.trainer.smoothedPower.value
        }
        val cadence = coordinator.trainer.trainerData.value?.cadence
        val speed = coordinator.trainer.trainerData.value?.speed
        return buildTrainerContext(
            state = s,
            power = power,
            cadence = cadence,
            hr = hr,
            speed = speed,
            ftp = engine.ftp,
            fthr = rideFthr,
            hrSignalBad = modeState.isHR && isHrSignalBad(hr),
        )
    }

    /**
     * Paused is read from the current phase; skip and cooldown visibility come from the ride type
     * and the current interval label.
     */
    private fun buildNotification(s: RideEngineState): RideNotificationModel = RideNotificationModel(
        sessionName = setup.session?.name,
        paused = _phase.value == RidePhase.PAUSED,
        intervalLabel = s.currentInterval?.label,
        showSkip = RideNotificationContent.showSkip(s.isSteadyPower, modeState.isHR),
        showCooldown = RideNotificationContent.showCooldown(
            setup.cooldownMinutes,
            s.currentInterval?.label,
        ),
    )

    // Helpers

    private fun connectedName(slot: DeviceType): String? =
        (coordinator.connectionState(slot).value as? ConnectionState.Connected)?.name

    /** Applies the PowerMatch offset to a trainer target. */
    internal fun powerMatchAdjust(watts: Int): Int {
        // The raw target is stored first so PowerMatch computes its adjusted value from it.
        powerMatch.setRawTarget(watts)
        val adjusted = powerMatch.adjustedTarget
        // With no adjusted value, the raw target passes through unchanged.
        return adjusted ?: watts
    }

    companion object {
        /**
         * Kept just under one second, so packet wakes give about one tick per second in the
         * background.
         */
        const val BACKGROUND_WAKE_MIN_GAP_MS = 900L
    }
}
