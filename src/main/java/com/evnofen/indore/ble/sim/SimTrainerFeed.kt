package com.evnofen.indore.ble.sim

import com.evnofen.indore.ble.PowerSmoother
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.TrainerFeed
import com.evnofen.indore.core.model.TrainerData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The **Simulator** TrainerFeed: drives the [RiderPowerModel] with the current target
 * power and emits [TrainerData] with fixed cadence and speed (zero while coasting).
 * The model integrates at the rate [tick] is called.
 */
class SimTrainerFeed(
    private val clock: MonotonicClock,
    /** Supplies the current target power. */
    private val targetPowerProvider: () -> Int? = { null },
    private val model: RiderPowerModel = RiderPowerModel(),
) : TrainerFeed {
    override val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Connected(NAME))

    // Stays null until the first emitting tick.
    private val _trainerData = MutableStateFlow<TrainerData?>(null)
    override val trainerData: StateFlow<TrainerData?> = _trainerData

    private val smoother = PowerSmoother()
    private val _smoothedPower = MutableStateFlow<Int?>(null)
    override val smoothedPower: StateFlow<Int?> = _smoothedPower

    override var lastPacketAtSeconds: Double? = null
        private set
    override var onPacket: (() -> Unit)? = null

    /** When false, the simulator emits no packets. */
    var isEmitting: Boolean = true
    var isCoasting: Boolean
        get() = model.isCoasting
        set(value) { model.isCoasting = value }

    private var job: Job? = null
    private var lastTickAtSeconds: Double? = null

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

    // Elapsed time since the previous tick; the first tick assumes one second.
    fun tick() {
        val now = clock.nowSeconds()
        // A clock running backwards gives a dt of 0 rather than a negative step.
        val dt = lastTickAtSeconds?.let { (now - it).coerceAtLeast(0.0) } ?: 1.0
        // This is recorded before the isEmitting check, so after a pause dt is measured from the
        // last tick, not across the whole pause.
        lastTickAtSeconds = now
        if (!isEmitting) return                                  // keep clock advance, but no packet
        val target = targetPowerProvider()
        // Fall back to a one-second step when no time has passed.
        val effectiveDt = if (dt != 0.0) dt else 1.0
        val power = model.step(target, effectiveDt)

        // Truncates toward zero, so 12.3456 s becomes 12345 ms.
        val nowMillis = (now * 1000).toLong()
        _trainerData.value = TrainerData(
            timestampMillis = nowMillis,
            power = power,
            cadence = if (isCoasting) 0.0 else CADENCE_RPM,
            speed = if (isCoasting) 0.0 else SPEED_KMH,
        )
        _smoothedPower.value = smoother.add(power)

        // Set before the callback so that onPacket sees this packet's time.
        lastPacketAtSeconds = now
        onPacket?.invoke()
    }

    companion object {
        const val NAME = "Sim Trainer"
        const val SPEED_KMH = 28.0
        const val CADENCE_RPM = 85.0
    }
}
