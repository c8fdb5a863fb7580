/*
 * Coordinates three Bluetooth LE device slots (trainer, power meter and heart-rate monitor) behind
 * one DeviceCoordinator, sending each slot-based call to that slot's GATT connection. A broadcast
 * receiver follows the adapter's power state. On the first power-on it reconnects each slot to its
 * most recently saved device. On power-off it stops scanning and notifies every connection.
 * Connecting a discovered device saves it to a JSON-backed store before connecting, scanning halts
 * once all three slots report connected, and both accessory slots can be dropped after a grace
 * delay that a reconnect cancels.
 */
package com.evnofen.indore.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evnofen.indore.ble.gatt.GattConnection
import com.evnofen.indore.ble.gatt.HeartRateGatt
import com.evnofen.indore.ble.gatt.PowerMeterGatt
import com.evnofen.indore.ble.gatt.TrainerGatt
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.device.DiscoveredDevice
import com.evnofen.indore.core.device.HeartRateFeed
import com.evnofen.indore.core.device.PowerMeterFeed
import com.evnofen.indore.core.device.SavedDevice
import com.evnofen.indore.core.device.TrainerControl
import com.evnofen.indore.core.device.TrainerFeed
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class BleDeviceCoordinator(
    private val context: Context,
    private val scope: CoroutineScope,
    clock: MonotonicClock,
) : DeviceCoordinator {

    private val scanner = BleScanner(context, scope)
    private val store = SavedDeviceStore(File(context.filesDir, "saved-devices.json"))

    private val trainerControlImpl = TrainerControlImpl(clock, CoroutineTaskScheduler(scope))
    private val trainerGatt = TrainerGatt(context, scope, clock, trainerControlImpl).also {
        // Counts only the disconnects that the trainer connection reports as unexpected, and
        // nothing in this class resets the count.
        it.onUnexpectedDisconnect = { trainerDisconnectCount++ }
    }
    private val powerMeterGatt = PowerMeterGatt(context, scope)
    private val heartRateGatt = HeartRateGatt(context, scope, clock)

    override val trainer: TrainerFeed = trainerGatt
    override val powerMeter: PowerMeterFeed = powerMeterGatt
    override val heartRate: HeartRateFeed = heartRateGatt
    override val trainerControl: TrainerControl = trainerControlImpl
    override val discoveredDevices = scanner.discoveredDevices
    override val savedDevices = store.devices
    override var trainerDisconnectCount = 0
        private set

    /**
     * Cleared on the first power-on, so the auto-reconnect runs at most once per coordinator, even
     * if the adapter is later switched off and on again.
     */
    private var pendingAutoReconnect = true
    private var accessoryDisconnectJob: Job? = null

    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            // A null intent gives null and a missing extra gives -1, and neither matches a branch,
            // so such broadcasts are ignored.
            when (intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                BluetoothAdapter.STATE_ON -> onAdapterPoweredOn()
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                    scanner.stop()
                    connections().forEach { it.handleAdapterOff() }
                }
            }
        }
    }

    init {
        context.registerReceiver(adapterReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Handles an adapter that was already on when the receiver was registered, because the
        // receiver only fires on state changes.
        if (adapter()?.isEnabled == true) onAdapterPoweredOn()

        // Stop scanning once every slot is connected.
        scope.launch {
            // Emits only after all three flows have a value, then again on every change. So stop
            // may be called repeatedly while all slots stay connected.
            combine(
                trainerGatt.connectionState,
                powerMeterGatt.connectionState,
                heartRateGatt.connectionState,
            ) { states -> states.all { it.isConnected } }
                .collect { allConnected -> if (allConnected) scanner.stop() }
        }
    }

    private fun onAdapterPoweredOn() {
        if (!pendingAutoReconnect) return
        pendingAutoReconnect = false
        store.mostRecent(DeviceType.TRAINER)?.let { trainerGatt.connect(it.address, it.displayName) }
        store.mostRecent(DeviceType.POWER_METER)?.let { powerMeterGatt.connect(it.address, it.displayName) }
        store.mostRecent(DeviceType.HEART_RATE_MONITOR)?.let { heartRateGatt.connect(it.address, it.displayName) }
    }

    override fun connectionState(slot: DeviceType): StateFlow<ConnectionState> =
        connection(slot).connectionState

    override fun startScanning() = scanner.start()
    override fun stopScanning() = scanner.stop()

    override fun connect(device: DiscoveredDevice) {
        // Only a trainer connect stops the scan, and accessory connects leave it running.
        if (device.deviceType == DeviceType.TRAINER) scanner.stop()
        // Saved before connecting so that mostRecent can return this device for the next
        // auto-reconnect. The last-seen time uses wall-clock time, not the injected clock.
        store.saveOrUpdate(
            SavedDevice(
                address = device.address,
                originalName = device.name,
                deviceType = device.deviceType,
                lastSeenEpochMs = System.currentTimeMillis(),
                lastRssi = device.rssi,
            )
        )
        connection(device.deviceType).connect(device.address, device.name)
    }

    override fun disconnect(slot: DeviceType) = connection(slot).disconnect()

    override fun forget(device: SavedDevice) {
        store.forget(device.address)
        // Disconnects only when the slot currently holds the forgotten address, so a different
        // device in the same slot stays connected.
        connection(device.deviceType).let { if (it.currentAddress == device.address) it.disconnect() }
    }

    override fun rename(device: SavedDevice, customName: String?) =
        store.rename(device.address, customName)

    /**
     * Excludes the trainer and reconnects only accessory slots that are neither connected nor
     * connecting, each to its most recent saved device. The pending delayed disconnect is
     * cancelled first so it cannot drop these connections afterwards.
     */
    override fun reconnectDisconnected() {
        cancelAccessoryDisconnect()
        listOf(DeviceType.HEART_RATE_MONITOR to heartRateGatt, DeviceType.POWER_METER to powerMeterGatt)
            .forEach { (type, conn) ->
                if (!conn.isConnectedOrConnecting) {
                    store.mostRecent(type)?.let { conn.connect(it.address, it.displayName) }
                }
            }
    }

    override fun scheduleAccessoryDisconnect() {
        // Cancelling the earlier job restarts the timer instead of stacking disconnects. For
        // example, calls at 0 s and 20 s disconnect once, at 50 s.
        accessoryDisconnectJob?.cancel()
        accessoryDisconnectJob = scope.launch {
            delay(ACCESSORY_DISCONNECT_GRACE_MS)
            powerMeterGatt.disconnect()
            heartRateGatt.disconnect()
        }
    }

    override fun cancelAccessoryDisconnect() {
        accessoryDisconnectJob?.cancel()
        accessoryDisconnectJob = null
    }

    private fun adapter(): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Written as a when expression with no else, so adding a DeviceType value fails compilation
     * until it is mapped to a connection here.
     */
    private fun connection(slot: DeviceType): GattConnection = when (slot) {
        DeviceType.TRAINER -> trainerGatt
        DeviceType.POWER_METER -> powerMeterGatt
        DeviceType.HEART_RATE_MONITOR -> heartRateGatt
    }

    /**
     * Used for adapter power-off, so every slot is notified in the order trainer, power meter,
     * heart rate.
     */
    private fun connections() = listOf(trainerGatt, powerMeterGatt, heartRateGatt)

    companion object {
        const val ACCESSORY_DISCONNECT_GRACE_MS = 30_000L
    }
}
