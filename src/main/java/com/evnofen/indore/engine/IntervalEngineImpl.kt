/*
 * Runs an indoor ride as a list of intervals against a ride clock that callers set through
 * rideElapsed, catchUp or seekToElapsed and then drive with tick. Each tick ends intervals whose
 * time is up, recomputes the target percent and watts from the current interval and ftp, adds
 * generated blocks to base rides, and runs a countdown toward the next interval. Energy-based
 * intervals end from reportActualPower instead of the clock. Every change ends in publish, which
 * writes a fresh RideEngineState, and the on* callbacks report interval, target, plan and
 * completion changes. A loaded plan begins only when start anchors its interval at the current
 * clock; stop clears the plan but keeps the clock and ftp.
 */
package com.evnofen.indore.engine

import com.evnofen.indore.core.engine.RideEngine
import com.evnofen.indore.core.engine.RideEngineState
import com.evnofen.indore.core.model.BaseRideConfig
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RideConstants
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.core.model.RideZone
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The Random is handed to BaseRideGenerator both for the initial base ride and for every appended
 * extension block.
 */
class IntervalEngineImpl(
    private val random: Random = Random.Default,
) : RideEngine {

    /**
     * Written only by publish, so readers see whole snapshots rather than the mutable fields
     * below.
     */
    private val _state = MutableStateFlow(RideEngineState())
    override val state: StateFlow<RideEngineState> = _state

    /**
     * Ride clock in seconds. catchUp only moves it forward, while the rideElapsed setter and
     * seekToElapsed can move it back; negative values become 0.
     */
    private var liveRideElapsed: Double = 0.0
    /**
     * Ride time at which the current interval counts as started, and the origin of
     * intervalElapsed. Natural advances add the planned length so it stays on the planned grid;
     * skips, energy completions, session swaps and the cooldown set it to the live clock.
     */
    private var currentBaseStartedAtRideElapsed: Double = 0.0

    override var ftp: Int? = null
    /**
     * Gates tick, catchUp and reportActualPower; pause and resume flip it without touching the
     * plan.
     */
    private var isRunning: Boolean = false
    private var targetPowerPct: Double? = null
    private var targetPowerWatts: Int? = null

    override var onCountdown: ((Int, Interval?) -> Unit)? = null
    /**
     * A non-null countdownSeconds marks an active countdown toward pendingIntervalIndex, which
     * blocks clock-driven advances in advanceIfPastEnd and energy completion in reportActualPower
     * until finishCountdown runs.
     */
    private var pendingIntervalIndex: Int? = null
    private var pendingCountdownCard: Interval? = null
    private var countdownSeconds: Int? = null
    private var countdownEndsAtRideElapsed: Double = 0.0

    private var intervals: MutableList<Interval> = mutableListOf()
    private var currentIntervalIndex: Int = 0
    override var onIntervalChange: ((Interval, Int, Double) -> Unit)? = null
    override var onSessionComplete: (() -> Unit)? = null

    override var onPlanUpdate: (() -> Unit)? = null

    override var onTargetUpdate: ((Double?, Int?) -> Unit)? = null

    /**
     * True for loaded sessions, which end at their last interval; false for generated base rides,
     * which get extension blocks instead.
     */
    private var isUserSession: Boolean = false
    private var rideVariance: Boolean = true
    private var rideZone: RideZone = RideZone.Z2
    private var rideSteadyPowerPct: Double? = null
    /**
     * Added to target watts only, never to the percent, and reset to 0 on every interval change,
     * skip and seek.
     */
    private var manualPowerOffsetWatts: Int = 0
    /**
     * Kilojoules counted toward the current interval's kilojoule target; setCurrentInterval resets
     * it.
     */
    private var intervalKJAccum: Double = 0.0
    /**
     * Seconds credited to finished intervals: planned length on natural advances, rounded actual
     * length on skips and energy completions, rebuilt from planned lengths by seekToElapsed.
     */
    private var totalRecordedSeconds: Int = 0
    /**
     * Set by appendCooldownAndStop so the end of the cooldown completes the session and
     * extendBaseRideIfNeeded adds nothing.
     */
    private var stopAfterCooldown: Boolean = false
    /**
     * The interval second of the last extension check, so a 30-second mark is checked once even
     * when several ticks fall within it.
     */
    private var lastExtendCheckSec: Int = -1

    private val currentInterval: Interval?
        get() = intervals.getOrNull(currentIntervalIndex)

    private val intervalElapsed: Double
        get() = (liveRideElapsed - currentBaseStartedAtRideElapsed).coerceAtLeast(0.0)

    /**
     * Only base rides without variance are steady power; maybeStartCountdown skips them, so their
     * transitions come from drainTransitions alone.
     */
    private val isSteadyPower: Boolean
        get() = !isUserSession && !rideVariance

    /**
     * Keeps the current index and plan and anchors the current interval at the live clock, so a
     * freshly loaded plan starts its first interval now.
     */
    override fun start() {
        isRunning = true
        currentBaseStartedAtRideElapsed = liveRideElapsed
        setCurrentInterval(currentIntervalIndex)
    }

    override fun stop() {
        isRunning = false
        intervals = mutableListOf()
        currentIntervalIndex = 0
        currentBaseStartedAtRideElapsed = 0.0
        totalRecordedSeconds = 0
        isUserSession = false
        rideVariance = true
        rideSteadyPowerPct = null
        manualPowerOffsetWatts = 0
        intervalKJAccum = 0.0
        stopAfterCooldown = false
        lastExtendCheckSec = -1
        targetPowerPct = null
        targetPowerWatts = null
        clearCountdown()
        publish()
    }

    override fun pause() {
        isRunning = false
        publish()
    }

    override fun resume() {
        isRunning = true
        publish()
    }

    /**
     * Setting the clock changes no interval by itself; the next tick or catchUp applies any
     * transitions.
     */
    override var rideElapsed: Double
        get() = liveRideElapsed
        set(elapsed) { liveRideElapsed = elapsed.coerceAtLeast(0.0) }

    /**
     * Drains transitions before tick so a large jump passes every ended interval rather than only
     * one.
     */
    override fun catchUp(toRideElapsed: Double) {
        if (!isRunning) return
        if (toRideElapsed > liveRideElapsed) liveRideElapsed = toRideElapsed
        drainTransitions()
        this.tick()
    }

    override fun tick() {
        if (!isRunning) return

        if (countdownSeconds != null) {
            // Example: a countdown ending at 600.0 with the clock at 597.4 leaves 2.6 s, shown as
            // 3; the callback fires only when this whole number changes.
            val rSec = (countdownEndsAtRideElapsed - liveRideElapsed).coerceAtLeast(0.0)
            val wholeSeconds = ceil(rSec).toInt()
            if (wholeSeconds != countdownSeconds) {
                countdownSeconds = wholeSeconds
                onCountdown?.invoke(wholeSeconds, pendingCountdownCard)
            }
            // Reaching zero performs the pending advance and returns, so the target update,
            // extension check and any new countdown wait for the next tick.
            if (rSec <= 0.0) {
                finishCountdown()
                publish()
                return
            }
        }

        drainTransitions()
        updateTargetWatts()
        onTargetUpdate?.invoke(targetPowerPct, targetPowerWatts)
        // Check every 30 seconds of interval time whether the base ride needs more blocks
        val sec = intervalElapsed.toInt()
        // A tick has to land inside that whole second for the check to run, and second 0 of each
        // interval counts as a mark.
        if (sec % 30 == 0 && sec != lastExtendCheckSec) {
            lastExtendCheckSec = sec
            if (extendBaseRideIfNeeded()) {
                onPlanUpdate?.invoke()
            }
        }
        maybeStartCountdown()
        publish()
    }

    // Advance through every interval that has already ended, bounded to avoid looping forever
    private fun drainTransitions() {
        // Each pass ends at most one interval, so the limit caps how many intervals one catch-up
        // can pass.
        var guard = 0
        while (guard < RideConstants.CATCH_UP_DRAIN_LIMIT) {
            guard++
            if (!advanceIfPastEnd()) break
        }
    }

    /**
     * Only clock-driven ends: countdowns finish through finishCountdown and energy-based intervals
     * through reportActualPower. durationSeconds is used, which recordActualDuration may have
     * rewritten.
     */
    private fun advanceIfPastEnd(): Boolean {
        if (countdownSeconds != null) return false
        val cur = currentInterval ?: return false
        if (cur.isEnergyBased) return false
        if (liveRideElapsed - currentBaseStartedAtRideElapsed < cur.durationSeconds) return false

        advanceToNextInterval()
        return true
    }

    /**
     * Past the last interval, a cooldown or user session pauses and reports completion, while a
     * base ride appends a new block and carries on into it.
     */
    private fun advanceToNextInterval() {
        manualPowerOffsetWatts = 0
        val nextIndex = currentIntervalIndex + 1
        when {
            nextIndex < intervals.size -> naturalAdvance(nextIndex)
            stopAfterCooldown -> {
                anchorPlannedDuration()
                stopAfterCooldown = false
                pause()
                onSessionComplete?.invoke()
            }
            isUserSession -> {
                anchorPlannedDuration()
                pause()
                onSessionComplete?.invoke()
            }
            else -> {
                // Read before the append so the base start moves by the finished interval's
                // planned length.
                val len = currentInterval?.plannedDurationSeconds ?: 0
                anchorPlannedDuration()
                appendExtensionBlock()
                onPlanUpdate?.invoke()
                currentBaseStartedAtRideElapsed += len.toDouble()
                currentIntervalIndex = nextIndex
                setCurrentInterval(nextIndex)
            }
        }
    }

    /**
     * Example: an interval planned at 300 s that began at 600 and is passed at 905 moves the start
     * to 900, so the next interval starts with 5 s already elapsed and the overrun is not lost.
     */
    private fun naturalAdvance(toIndex: Int) {
        manualPowerOffsetWatts = 0
        val len = currentInterval?.plannedDurationSeconds ?: 0
        anchorPlannedDuration()
        currentBaseStartedAtRideElapsed += len.toDouble()
        currentIntervalIndex = toIndex
        setCurrentInterval(toIndex)
        extendBaseRideIfNeeded()
        onPlanUpdate?.invoke()
    }

    /**
     * Ends the interval at the live clock and records its rounded real length; a user session at
     * its end completes instead, a base ride appends a block first.
     */
    private fun advancePastCurrentActual() {
        manualPowerOffsetWatts = 0
        val nextIndex = currentIntervalIndex + 1
        recordActualDuration()
        if (nextIndex >= intervals.size) {
            if (isUserSession) {
                pause()
                onSessionComplete?.invoke()
                publish()
                return
            }
            appendExtensionBlock()
        }
        currentIntervalIndex = nextIndex
        currentBaseStartedAtRideElapsed = liveRideElapsed
        setCurrentInterval(nextIndex)
        extendBaseRideIfNeeded()
        onPlanUpdate?.invoke()
    }

    /**
     * Out-of-range indexes are ignored. The kilojoule count is cleared before targets are computed
     * so an energy interval starts from zero.
     */
    private fun setCurrentInterval(index: Int) {
        val interval = intervals.getOrNull(index) ?: return
        intervalKJAccum = 0.0
        updateTargetWatts()
        onIntervalChange?.invoke(interval, index, intervalElapsed)
        onTargetUpdate?.invoke(targetPowerPct, targetPowerWatts)
        publish()
    }

    private fun anchorPlannedDuration() {
        totalRecordedSeconds += currentInterval?.plannedDurationSeconds ?: 0
    }

    /**
     * totalRecordedSeconds is whole, so this equals intervalElapsed rounded and never below 0:
     * 42.6 s records 43. It overwrites durationSeconds of the interval in the engine's list.
     */
    private fun recordActualDuration() {
        val cur = currentInterval ?: return
        val actual = ((totalRecordedSeconds + intervalElapsed.coerceAtLeast(0.0)).roundToInt() - totalRecordedSeconds).coerceAtLeast(0)
        cur.durationSeconds = actual
        totalRecordedSeconds += actual
    }

    private fun maybeStartCountdown() {
        if (countdownSeconds != null) return
        val cur = currentInterval ?: return
        if (cur.isEnergyBased) return
        if (isSteadyPower) return
        val remaining = cur.durationSeconds - intervalElapsed
        // The last interval gets no countdown; advanceIfPastEnd ends it.
        if (remaining <= RideConstants.COUNTDOWN_SECONDS && remaining > 0 && currentIntervalIndex + 1 < intervals.size) {
            startCountdown(currentIntervalIndex + 1)
        }
    }

    private fun startCountdown(toIndex: Int) {
        pendingIntervalIndex = toIndex
        pendingCountdownCard = intervals.getOrNull(toIndex)
        // The countdown ends exactly when the current interval's duration runs out.
        countdownEndsAtRideElapsed = currentBaseStartedAtRideElapsed + (currentInterval?.durationSeconds ?: 0)
        val rSec = (countdownEndsAtRideElapsed - liveRideElapsed).coerceAtLeast(0.0)
        countdownSeconds = ceil(rSec).toInt()
        onCountdown?.invoke(countdownSeconds!!, pendingCountdownCard)
    }

    private fun finishCountdown() {
        // The index is read before clearCountdown nulls it, and clearing comes first so later
        // transitions and a new countdown are not blocked.
        val idx = pendingIntervalIndex
        clearCountdown()
        if (idx != null && idx < intervals.size) {
            naturalAdvance(idx)
        }
    }

    private fun clearCountdown() {
        countdownSeconds = null
        countdownEndsAtRideElapsed = 0.0
        pendingIntervalIndex = null
        pendingCountdownCard = null
    }

    /**
     * Example: 75 % of an ftp of 240 is 180 W, plus a +10 offset gives 190 W. Without ftp the
     * watts are null while the percent still follows the interval.
     */
    private fun updateTargetWatts() {
        val interval = currentInterval ?: run {
            targetPowerPct = null
            targetPowerWatts = null
            return
        }
        targetPowerPct = interval.powerPctAt(intervalElapsed)
        targetPowerWatts = ftp?.let {
            ((targetPowerPct!! / 100.0) * it).roundToInt() + manualPowerOffsetWatts
        }
    }

    /**
     * Offsets add up across calls until the interval changes or resetManualOffset runs.
     */
    override fun applyManualOffset(deltaWatts: Int) {
        manualPowerOffsetWatts += deltaWatts
        updateTargetWatts()
        onTargetUpdate?.invoke(targetPowerPct, targetPowerWatts)
        publish()
    }

    override fun resetManualOffset() {
        manualPowerOffsetWatts = 0
        updateTargetWatts()
        onTargetUpdate?.invoke(targetPowerPct, targetPowerWatts)
        publish()
    }

    /**
     * Stores zone, variance and steady percent so later extension blocks match the loaded ride.
     */
    override fun loadDefaultRide(config: BaseRideConfig) {
        intervals = BaseRideGenerator.generate(config, random).toMutableList()
        isUserSession = false
        rideZone = config.zone
        rideVariance = config.variance
        rideSteadyPowerPct = config.steadyPowerPct
        resetPlanCursors()
        publish()
    }

    /**
     * Builds its list from copy() of each interval, so rewriting durationSeconds does not reach
     * the caller's list.
     */
    override fun loadSession(intervals: List<Interval>) {
        this.intervals = intervals.map { it.copy() }.toMutableList()
        isUserSession = true
        rideVariance = true
        rideSteadyPowerPct = null
        resetPlanCursors()
        publish()
    }

    /**
     * The mode state is cleared first, then the session replaces the plan.
     */
    fun swapToPendingSession(sessionIntervals: List<Interval>, modeState: RideModeState) {
        modeState.clear()
        loadSession(sessionIntervals)
        if (isRunning) {
            onPlanUpdate?.invoke()
            // Only a running engine switches at once, with the first interval starting at the live
            // ride time. Otherwise start() will set the first interval.
            currentBaseStartedAtRideElapsed = liveRideElapsed
            setCurrentInterval(0)
        }
    }

    /**
     * The clock and isRunning stay as they are; only plan position and per-interval counters
     * reset.
     */
    private fun resetPlanCursors() {
        currentIntervalIndex = 0
        currentBaseStartedAtRideElapsed = 0.0
        totalRecordedSeconds = 0
        manualPowerOffsetWatts = 0
        intervalKJAccum = 0.0
        stopAfterCooldown = false
        lastExtendCheckSec = -1
        clearCountdown()
    }

    // Keeps at least an hour of planned base ride ahead of the rider
    private fun extendBaseRideIfNeeded(): Boolean {
        // User sessions and a pending cooldown stop never grow.
        if (isUserSession || stopAfterCooldown) return false
        val cur = currentInterval ?: return false
        // Example: 600 s planned with 200 s elapsed leaves 400, plus 1800 s planned after it gives
        // a 2200 s tail to compare with the threshold. Intervals without a planned length add
        // nothing.
        val remainingCurrent = cur.plannedDurationSeconds?.let { (it - intervalElapsed).coerceAtLeast(0.0) } ?: 0.0
        val futurePlanned = intervals.drop(currentIntervalIndex + 1).sumOf { it.plannedDurationSeconds ?: 0 }
        val tailSeconds = remainingCurrent + futurePlanned
        if (tailSeconds >= RideConstants.BASE_RIDE_EXTENSION_THRESHOLD_SECONDS) return false
        appendExtensionBlock()
        return true
    }

    /**
     * Each block is 60 minutes of generated base ride without warmup or cooldown.
     */
    private fun appendExtensionBlock() {
        intervals.addAll(
            BaseRideGenerator.generate(
                BaseRideConfig(
                    warmupMinutes = 0,
                    sessionMinutes = 60,
                    cooldownMinutes = 0,
                    zone = rideZone,
                    variance = rideVariance,
                    steadyPowerPct = rideSteadyPowerPct,
                ),
                random,
            ),
        )
    }

    /**
     * Any running countdown is dropped, so the skip moves only one interval ahead.
     */
    override fun skipToNextInterval() {
        clearCountdown()
        manualPowerOffsetWatts = 0
        val cur = currentInterval ?: return
        val nextIndex = currentIntervalIndex + 1
        // Skipping the final cooldown ends the session at once and records its actual length.
        if (cur.label == RideConstants.COOLDOWN_LABEL && nextIndex >= intervals.size) {
            recordActualDuration()
            stopAfterCooldown = false
            pause()
            onSessionComplete?.invoke()
            publish()
            return
        }
        // The last interval of a user session cannot be skipped, so nothing changes.
        if (nextIndex >= intervals.size && isUserSession) {
            publish()
            return
        }
        advancePastCurrentActual()
        publish()
    }

    override fun appendCooldownAndStop(minutes: Int) {
        if (currentInterval == null) return
        clearCountdown()
        manualPowerOffsetWatts = 0
        recordActualDuration()
        val nextIndex = currentIntervalIndex + 1
        // Drops every interval after the current one before appending the cooldown.
        while (intervals.size > nextIndex) {
            intervals.removeAt(intervals.size - 1)
        }
        intervals.add(
            Interval(
                type = IntervalType.RAMP,
                durationSeconds = minutes * 60,
                label = RideConstants.COOLDOWN_LABEL,
                powerStartPct = RideConstants.COOLDOWN_START_PCT,
                powerEndPct = RideConstants.COOLDOWN_END_PCT,
            ),
        )
        // Turning variance on makes isSteadyPower false for the cooldown.
        rideVariance = true
        stopAfterCooldown = true
        currentIntervalIndex = nextIndex
        currentBaseStartedAtRideElapsed = liveRideElapsed
        publish()
        onPlanUpdate?.invoke()
        setCurrentInterval(nextIndex)
    }

    /**
     * Each call counts as one second at the given power, so 250 W adds 0.25 kJ. Only intervals
     * with a kilojoule target count, and nothing advances during a countdown.
     */
    override fun reportActualPower(watts: Int) {
        if (!isRunning || watts <= 0) return
        val cur = currentInterval ?: return
        val target = cur.kilojouleTarget ?: return
        intervalKJAccum += watts / 1000.0
        if (intervalKJAccum >= target && countdownSeconds == null) {
            advancePastCurrentActual()
        }
        publish()
    }

    override fun seekToElapsed(target: Double) {
        clearCountdown()
        manualPowerOffsetWatts = 0
        liveRideElapsed = target.coerceAtLeast(0.0)
        val clamped = liveRideElapsed
        var accumulated = 0
        var idx = 0
        // Example: planned lengths 300, 600 and 300 with target 700 stop at index 1 with its start
        // at 300, so 400 s have elapsed. The last interval takes any time past the plan, and
        // intervals without a planned length count as 0 s.
        while (idx < intervals.size - 1) {
            val dur = intervals[idx].plannedDurationSeconds ?: 0
            if (accumulated + dur > clamped) break
            accumulated += dur
            idx += 1
        }
        totalRecordedSeconds = accumulated
        currentIntervalIndex = idx
        currentBaseStartedAtRideElapsed = accumulated.toDouble()
        intervalKJAccum = 0.0
        setCurrentInterval(idx)
    }

    /**
     * Remaining time comes from the planned length, so intervals without one publish null.
     */
    private fun publish() {
        val cur = currentInterval
        val iElapsed = if (cur != null) intervalElapsed else 0.0
        val remaining = cur?.plannedDurationSeconds?.let {
            (it - iElapsed).coerceAtLeast(0.0)
        }
        _state.value = RideEngineState(
            liveRideElapsed = liveRideElapsed,
            isRunning = isRunning,
            currentInterval = cur?.copy(),
            currentIntervalIndex = currentIntervalIndex,
            intervalElapsed = iElapsed,
            intervalRemaining = remaining,
            targetPowerPct = targetPowerPct,
            targetPowerWatts = targetPowerWatts,
            manualPowerOffsetWatts = manualPowerOffsetWatts,
            countdownSeconds = countdownSeconds,
            intervalKilojoules = if (cur != null && cur.kilojouleTarget != null) intervalKJAccum else null,
            currentKJTarget = cur?.kilojouleTarget,
            kjRemaining = cur?.kilojouleTarget?.let {
                (it - intervalKJAccum).coerceAtLeast(0.0)
            },
            displayIntervals = displayIntervalsSnapshot(),
            displayIntervalIndex = currentIntervalIndex,
            displayIntervalElapsed = iElapsed,
            nextDisplayInterval = intervals.getOrNull(currentIntervalIndex + 1)?.copy(),
            zoneColorWire = targetPowerPct?.let { RideZone.forPct(it).wireString },
            isSteadyPower = isSteadyPower,
            isUserSession = isUserSession,
        )
    }

    // Energy-based intervals show their elapsed time as duration while active
    private fun displayIntervalsSnapshot(): List<Interval> =
        intervals.mapIndexed { index, interval ->
            interval.copy().apply {
                // Only the active energy-based interval shows its rounded elapsed time; every
                // other entry keeps its durationSeconds.
                if (index == currentIntervalIndex && interval.isEnergyBased) {
                    durationSeconds = intervalElapsed.roundToInt()
                }
            }
        }
}
