package com.evnofen.indore.ble.sim

import com.evnofen.indore.ble.PowerSmoother
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.PowerMeterFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Simulator power-meter source. Each tick reports [powerProvider] plus [biasWatts],
 * clamped at zero, as instant power and feeds it through a [PowerSmoother].
 */
class SimPowerMeterFeed(
    private val clock: MonotonicClock,
    /** Optional override for the simulator's reported power; defaults to a steady 150 W. */
    private val powerProvider: () -> Int = { RiderPowerModel.DEFAULT_POWER },
) : PowerMeterFeed {

    override val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Connected(NAME))

    // Both flows stay null until the first emitting tick.
    private val _instantPower = MutableStateFlow<Int?>(null)
    override val instantPower: StateFlow<Int?> = _instantPower

    private val smoother = PowerSmoother()
    private val _smoothedPower = MutableStateFlow<Int?>(null)
    override val smoothedPower: StateFlow<Int?> = _smoothedPower

    /** Offset added to the provided power before it is reported. */
    var biasWatts: Int = 0

    private var job: Job? = null
    var isEmitting: Boolean = true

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
        // While paused, both flows keep their last values and the smoother receives nothing.
        if (!isEmitting) return
        // Negative totals clamp to zero. A provider value of 150 with a bias of -200 reports 0 W.
        val reported = (powerProvider() + biasWatts).coerceAtLeast(0)
        _instantPower.value = reported
        _smoothedPower.value = smoother.add(reported)
    }

    companion object {
        const val NAME = "Sim Power Meter"
    }
}
