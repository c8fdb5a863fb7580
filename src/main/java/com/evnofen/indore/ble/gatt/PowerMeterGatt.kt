/*
 * Turns a power-meter BLE connection into a PowerMeterFeed. Once services are discovered, it
 * subscribes to one measurement characteristic. Each notification from that characteristic is
 * parsed into watts and published twice, once raw and once through a smoother. Teardown clears
 * both values.
 */
package com.evnofen.indore.ble.gatt

import android.bluetooth.BluetoothGatt
import android.content.Context
import com.evnofen.indore.ble.CyclingPowerParser
import com.evnofen.indore.ble.PowerSmoother
import com.evnofen.indore.core.device.PowerMeterFeed
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Owns a Cycling Power Meter GATT link: parses power-only measurements and
 * exposes an instant + smoothed feed. */
class PowerMeterGatt(context: Context, scope: CoroutineScope) :
    GattConnection(context, scope), PowerMeterFeed {

    private val _instantPower = MutableStateFlow<Int?>(null)
    override val instantPower: StateFlow<Int?> = _instantPower

    private val _smoothedPower = MutableStateFlow<Int?>(null)
    override val smoothedPower: StateFlow<Int?> = _smoothedPower

    private val smoother = PowerSmoother()

    override fun onServicesReady(gatt: BluetoothGatt) {
        // If the device lacks this service, nothing is subscribed and both flows keep their
        // current values.
        gatt.getService(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb")) ?: return
        subscribe("00001818-0000-1000-8000-00805f9b34fb", "00002a63-0000-1000-8000-00805f9b34fb")
    }

    override fun handleNotification(charUuid: String, value: ByteArray) {
        if (charUuid != "00002a63-0000-1000-8000-00805f9b34fb") return
        // A payload the parser rejects (null) is dropped and both flows stay unchanged. Otherwise
        // the instant and smoothed values are updated together from the same sample.
        CyclingPowerParser.parsePowerMeasurement(value)?.let { watts ->
            _instantPower.value = watts
            _smoothedPower.value = smoother.add(watts)
        }
    }

    override fun onTeardown() {
        // On teardown, instant power is left at 0 rather than null, while smoothed power goes back
        // to null and the smoother is reset along with it.
        _instantPower.value = 0
        _smoothedPower.value = null
        smoother.reset()
    }
}
