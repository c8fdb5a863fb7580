package com.evnofen.indore.ble

import android.content.Context

import com.evnofen.indore.ble.sim.SimDeviceCoordinator
import com.evnofen.indore.ble.sim.SimMode
import com.evnofen.indore.core.clock.AndroidMonotonicClock
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.DeviceCoordinator

import kotlinx.coroutines.CoroutineScope

/**
 * Entry point for DeviceCoordinator construction. Picks a coordinator:
 * SimDeviceCoordinator in sim mode, BleDeviceCoordinator otherwise.
 */
object DeviceStack {

    fun create(
        context: Context,
        scope: CoroutineScope,
        clock: MonotonicClock = AndroidMonotonicClock,
        simMode: Boolean = SimMode.isActive,
    ): DeviceCoordinator =
        if (simMode) {
            SimDeviceCoordinator(scope, clock)
        } else {
            BleDeviceCoordinator(context, scope, clock)
        }
}
