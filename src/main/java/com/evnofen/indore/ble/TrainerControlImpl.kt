package com.evnofen.indore.ble

import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.ControlState
import com.evnofen.indore.core.device.FtmsControl
import com.evnofen.indore.core.device.TrainerControl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * FTMS Control Point wrapper. All public methods are synchronized.
 *
 * The Control Point writer is injected through [writer]; Control Point indications
 * are fed to [onIndication].
 */
class TrainerControlImpl(
    private val clock: MonotonicClock,
    private val scheduler: TaskScheduler,
    /** When true (sim-trainer mode), the trainer starts CONTROLLED, reports every control mode
     *  as supported, and commands are recorded instead of written to a Control Point. */
    val isSimMode: Boolean = false,
) : TrainerControl {

    /**
     * Sim mode starts CONTROLLED, so commands are recorded immediately without waiting for a
     * grant.
     */
    private val _controlState = MutableStateFlow(
        if (isSimMode) ControlState.CONTROLLED else ControlState.IDLE,
    )
    override val controlState: StateFlow<ControlState> = _controlState

    override var supportsErg: Boolean = isSimMode
        private set
    override var supportsResistance: Boolean = isSimMode
        private set
    override var supportsSimulation: Boolean = isSimMode
        private set
    /** ERG target bounds (watts). Defaults are permissive until a supported power range
     *  is reported through [onSupportedPowerRange]. */
    private var minPowerWatts = 0
    private var maxPowerWatts = 2000

    /** Resistance bounds; defaults apply until [onSupportedResistanceRange] is called. */
    private var minResistance = 0.0
    private var maxResistance = 100.0

    private var controlRequestRetries = 0
    private var lastControlRequestAtSeconds: Double? = null
    /** Throttled re-request cap (see [requestControlThrottled]): cleared on
     *  CONTROLLED and by [clearDesiredTarget]. */
    private var selfHealCycles = 0
    /** Pending Request Control retry (see [onIndication]); cancelled when CONTROLLED arrives,
     *  on [reset] and on [clearDesiredTarget] so a retry can't fire into a state that has moved on. */
    private var pendingRetry: DelayedTask? = null

    /** Records which control features the trainer offers; without a Control Point the
     *  control state becomes NOT_SUPPORTED. Ignored in sim mode. */
    @Synchronized
    fun setup(hasControlPoint: Boolean, hasPowerRange: Boolean, hasResistanceRange: Boolean) {
        // In sim mode every feature stays supported and state stays CONTROLLED.
        if (isSimMode) return
        supportsErg = hasPowerRange
        supportsResistance = hasResistanceRange
        if (!hasControlPoint) _controlState.value = ControlState.NOT_SUPPORTED
    }

    @Synchronized
    fun onSupportedPowerRange(range: SupportedPowerRange) {
        // New bounds apply to later commands only; a target already written is not re-clamped.
        minPowerWatts = range.minWatts
        maxPowerWatts = range.maxWatts
    }

    @Synchronized
    fun onSupportedResistanceRange(range: SupportedResistanceRange) {
        minResistance = range.min
        maxResistance = range.max
    }

    @Synchronized
    fun onSimulationSupported(supported: Boolean) { supportsSimulation = supported }

    // MARK: Recording (sim mode) — captured commands instead of Control Point writes.

    val recordedSimTargets = mutableListOf<Pair<Double, Int>>()
    val recordedSimResistance = mutableListOf<Pair<Double, Double>>()

    // MARK: Control Point writer

    @Volatile
    var writer: ControlPointWriter? = null

    // MARK: Intent

    override var lastDesiredTargetPower: Int? = null
        private set

    @Synchronized
    override fun setTargetPower(watts: Int) {
        lastDesiredTargetPower = watts
        // The unclamped value is kept so a replay re-clamps against the bounds in force then; 2500
        // W with default bounds writes 2000.
        val clamped = watts.coerceIn(minPowerWatts, maxPowerWatts)
        if (isSimMode) {
            recordedSimTargets.add(clock.nowSeconds() to clamped)
            return
        }
        // Nothing is written without control; the target stays in lastDesiredTargetPower and is
        // replayed when CONTROLLED arrives.
        if (_controlState.value != ControlState.CONTROLLED) {
            requestControlThrottled()
            return
        }
        // Set Target Power: opcode 0x05, watts as little-endian 16 bit
        val cmd = byteArrayOf(FtmsControl.OP_SET_TARGET_POWER.toByte(), (clamped and 0xff).toByte(), (clamped shr 8 and 0xff).toByte())
        // Example: 300 W is sent as 05 2C 01. With no writer attached the command is dropped.
        writer?.write(cmd, COALESCE_ERG_TARGET)
    }

    @Synchronized
    override fun setResistanceLevel(ftmsLevel: Double) {
        val clamped = ftmsLevel.coerceIn(minResistance, maxResistance)
        if (isSimMode) {
            recordedSimResistance.add(clock.nowSeconds() to clamped.coerceIn(0.0, FtmsControl.RESISTANCE_LEVEL_CEILING))
            return
        }
        // Unlike power, a resistance level requested without control is not stored, so it is never
        // replayed.
        if (_controlState.value != ControlState.CONTROLLED) {
            requestControlThrottled()
            return
        }
        val raw = FtmsControl.encodeResistancePayload(clamped)
        // Set Target Resistance Level: opcode 0x04
        writer?.write(byteArrayOf(FtmsControl.OP_SET_TARGET_RESISTANCE.toByte(), raw.toByte()), COALESCE_RESISTANCE)
    }

    @Synchronized
    override fun requestControl() {
        if (isSimMode) return
        if (_controlState.value == ControlState.NOT_SUPPORTED) return
        // Direct calls bypass the 3 s throttle and the 5-cycle cap; the timestamp recorded here
        // feeds the throttle.
        _controlState.value = ControlState.REQUESTING
        lastControlRequestAtSeconds = clock.nowSeconds()
        // Request Control: opcode 0x00
        writer?.write(byteArrayOf(FtmsControl.OP_REQUEST_CONTROL.toByte()), null)
    }

    /**
     * Re-requests control when it is not held, at most once every 3 s since the last request.
     */
    private fun requestControlThrottled() {
        if (isSimMode) return
        when (_controlState.value) {
            ControlState.NOT_SUPPORTED, ControlState.CONTROLLED -> return
            ControlState.IDLE, ControlState.REQUESTING -> Unit
        }
        // Cap: `selfHealCycles` bounds repeated re-requests until control is granted
        // or the desired target is cleared.
        if (selfHealCycles >= FtmsControl.MAX_SELF_HEAL_CYCLES) return
        val last = lastControlRequestAtSeconds
        // Example: last request at 10.0 s and now 12.5 s means skipped; at 13.0 s it proceeds.
        if (last != null && clock.nowSeconds() - last < FtmsControl.CONTROL_REQUEST_BACKOFF_SECONDS) return
        selfHealCycles += 1
        // Each throttled request gets a fresh budget of two failure retries.
        controlRequestRetries = 0
        requestControl()
    }

    @Synchronized
    fun onIndication(bytes: ByteArray) {
        // Indications that fail to parse are ignored.
        val resp = FtmsParser.parseControlPointResponse(bytes) ?: return
        when (resp.requestOpcode) {
            // Request Control
            FtmsControl.OP_REQUEST_CONTROL -> when (resp.result) {
                // Success
                FtmsControl.RESULT_SUCCESS -> {
                    _controlState.value = ControlState.CONTROLLED
                    // Control granted: heal counter reset → a later loss of control heals again.
                    selfHealCycles = 0
                    controlRequestRetries = 0
                    // Any pending retry is moot now — CONTROLLED arrived.
                    pendingRetry?.cancel()
                    pendingRetry = null
                    // Replay the last desired target now that control is held.
                    lastDesiredTargetPower?.let(::setTargetPower)
                }
                // Op code not supported
                FtmsControl.RESULT_NOT_SUPPORTED ->
                    _controlState.value = ControlState.NOT_SUPPORTED
                // Invalid parameter / operation failed
                FtmsControl.RESULT_FAILED, FtmsControl.RESULT_NO_PERMISSION -> {
                    // Retry up to 2 times, then settle.
                    if (controlRequestRetries < FtmsControl.CONTROL_REQUEST_MAX_RETRIES) {
                        controlRequestRetries += 1
                        // A first failure plus two retries allows three requests, each retry 0.5 s
                        // after a failure, before settling to IDLE.
                        pendingRetry = scheduler.schedule(FtmsControl.CONTROL_RETRY_DELAY_SECONDS) { requestControl() }
                    } else {
                        _controlState.value = ControlState.IDLE
                    }
                }
            }
            // Set Target Power rejected with result 4 or 5: control was lost, so drop to
            // IDLE and re-request it.
            FtmsControl.OP_SET_TARGET_POWER ->
                if (resp.result == FtmsControl.RESULT_FAILED || resp.result == FtmsControl.RESULT_NO_PERMISSION) {
                    _controlState.value = ControlState.IDLE
                    requestControlThrottled()
                }
        }
    }

    @Synchronized
    override fun reset() {
        pendingRetry?.cancel()
        pendingRetry = null
        // Sim mode returns to CONTROLLED rather than IDLE, so recording continues.
        if (isSimMode) { _controlState.value = ControlState.CONTROLLED; return }
        // The Reset opcode is sent only while control is held; state drops to IDLE either way.
        if (_controlState.value == ControlState.CONTROLLED) {
            // Reset: opcode 0x01
            writer?.write(byteArrayOf(FtmsControl.OP_RESET.toByte()), null)
        }
        _controlState.value = ControlState.IDLE
    }

    @Synchronized
    override fun clearDesiredTarget() {
        // Control state is left as is; only intent and retry bookkeeping are cleared.
        lastDesiredTargetPower = null
        selfHealCycles = 0
        controlRequestRetries = 0
        pendingRetry?.cancel()
        pendingRetry = null
    }

    @Synchronized
    override fun resyncTargetPower(skipWriteIfControlled: Boolean) {
        if (_controlState.value == ControlState.CONTROLLED) {
            if (skipWriteIfControlled) return
            lastDesiredTargetPower?.let(::setTargetPower)
        } else {
            requestControlThrottled()
        }
    }

    companion object {
        const val COALESCE_ERG_TARGET = "erg-target"
        const val COALESCE_RESISTANCE = "resistance"
    }
}
