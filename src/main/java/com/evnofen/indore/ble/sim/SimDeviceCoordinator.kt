/*
 * Exposes simulated trainer, power meter and heart rate feeds through the device coordinator
 * interface. The feeds are linked: the trainer reads the latest target power from trainer control,
 * and the power meter reports the trainer's power. Scanning, pairing and saved-device operations
 * do nothing, and both device lists stay empty. Each slot's connection state comes straight from
 * its feed.
 */
package com.evnofen.indore.ble.sim

import com.evnofen.indore.ble.CoroutineTaskScheduler
import com.evnofen.indore.ble.TrainerControlImpl
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.device.DiscoveredDevice
import com.evnofen.indore.core.device.SavedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [DeviceCoordinator] backed entirely by simulated devices. Pairing is static here (discovered/saved empty,
 * actions no-ops); connection state comes from the simulated feeds.
 */
class SimDeviceCoordinator(scope: CoroutineScope, clock: MonotonicClock) : DeviceCoordinator {
    /**
     * The task scheduler runs trainer control's work on the coordinator's scope.
     */
    override val trainerControl = TrainerControlImpl(clock, CoroutineTaskScheduler(scope), true)
    /**
     * The lambda is read on each use, so the trainer always follows the most recent target power.
     */
    override val trainer = SimTrainerFeed(clock, { trainerControl.lastDesiredTargetPower })
    /**
     * Until the trainer has produced data, the power meter falls back to the rider model's default
     * power.
     */
    override val powerMeter = SimPowerMeterFeed(clock) { trainer.trainerData.value?.power ?: RiderPowerModel.DEFAULT_POWER }
    override val heartRate = SimHeartRateFeed(clock)

    /**
     * This runs after the feed properties above are initialized and starts all three on the given
     * scope.
     */
    init {
        trainer.start(scope)
        powerMeter.start(scope)
        heartRate.start(scope)
    }

    /**
     * Both lists are created empty and never updated.
     */
    override val discoveredDevices: StateFlow<List<DiscoveredDevice>> = MutableStateFlow(emptyList())
    override val savedDevices: StateFlow<List<SavedDevice>> = MutableStateFlow(emptyList())

    override fun startScanning() {}
    override fun stopScanning() {}
    override fun connect(device: DiscoveredDevice) {}
    override fun disconnect(slot: DeviceType) {}
    override fun forget(device: SavedDevice) {}
    override fun rename(device: SavedDevice, customName: String?) {}
    override fun reconnectDisconnected() {}
    override fun scheduleAccessoryDisconnect() {}
    override fun cancelAccessoryDisconnect() {}

    /**
     * Fixed at zero.
     */
    override val trainerDisconnectCount: Int = 0

    /**
     * The when covers every device type, so a new type needs its own branch here.
     */
    override fun connectionState(slot: DeviceType): StateFlow<ConnectionState> = when (slot) {
        DeviceType.TRAINER -> trainer.connectionState
        DeviceType.POWER_METER -> powerMeter.connectionState
        DeviceType.HEART_RATE_MONITOR -> heartRate.connectionState
    }
}
