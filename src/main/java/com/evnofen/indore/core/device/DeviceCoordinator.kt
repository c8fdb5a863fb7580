package com.evnofen.indore.core.device

import kotlinx.coroutines.flow.StateFlow

/**
 * Multi-device coordinator. Tracks connection state for trainer / power meter
 * / heart-rate slots, owns the per-slot Flows other layers consume, and
 * exposes saved and discovered devices.
 */
interface DeviceCoordinator {
    val trainerControl: TrainerControl

    val trainerDisconnectCount: Int

    val savedDevices: StateFlow<List<SavedDevice>>
    val discoveredDevices: StateFlow<List<DiscoveredDevice>>

    /**
     * Keyed by slot type, so the trainer, power meter and heart-rate connection states are read
     * separately.
     */
    fun connectionState(slot: DeviceType): StateFlow<ConnectionState>

    val heartRate: HeartRateFeed
    val powerMeter: PowerMeterFeed
    val trainer: TrainerFeed

    fun startScanning()
    fun stopScanning()
    fun connect(device: DiscoveredDevice)
    fun disconnect(slot: DeviceType)
    fun reconnectDisconnected()
    fun forget(device: SavedDevice)
    fun rename(device: SavedDevice, customName: String?)

    /**
     * Paired with cancelAccessoryDisconnect, which can call off a scheduled disconnect before it
     * runs.
     */
    fun scheduleAccessoryDisconnect()
    fun cancelAccessoryDisconnect()
}
