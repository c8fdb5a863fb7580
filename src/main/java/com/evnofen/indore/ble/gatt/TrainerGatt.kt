/*
 * Drives an FTMS trainer connection. On service discovery it subscribes to the data and
 * control-point characteristics, queues reads of the range and feature characteristics, and wires
 * up a TrainerControlImpl whose writes go through the shared op queue. Data notifications update
 * TrainerData, smoothed power, the last-packet time and the onPacket callback. Reads and
 * control-point indications are passed on to the control object. Teardown publishes zeroed data
 * and resets control.
 */
package com.evnofen.indore.ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.util.Log
import com.evnofen.indore.ble.ControlPointWriter
import com.evnofen.indore.ble.FtmsParser
import com.evnofen.indore.ble.GattOp
import com.evnofen.indore.ble.PowerSmoother
import com.evnofen.indore.ble.TrainerControlImpl
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.TrainerFeed
import com.evnofen.indore.core.model.TrainerData
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns an FTMS Smart Trainer GATT link: notification stream, live TrainerData
 * + smoothed power, and trainer control via [TrainerControlImpl].
 */
class TrainerGatt(
    context: Context,
    scope: CoroutineScope,
    private val clock: MonotonicClock,
    private val control: TrainerControlImpl,
) : GattConnection(context, scope), TrainerFeed {

    private val _trainerData = MutableStateFlow<TrainerData?>(null)
    override val trainerData: StateFlow<TrainerData?> = _trainerData
    private val _smoothedPower = MutableStateFlow<Int?>(null)
    override val smoothedPower: StateFlow<Int?> = _smoothedPower
    /**
     * Clock time, in seconds, of the last indoor-bike packet that parsed. It stays null until the
     * first one arrives, and onTeardown does not clear it.
     */
    override var lastPacketAtSeconds: Double? = null
        private set
    /**
     * Called after each parsed data packet, once the flows are updated; null means no listener.
     */
    override var onPacket: (() -> Unit)? = null

    private val smoother = PowerSmoother()

    /**
     * Sends control commands into opQueue as writes to the control-point characteristic, so they
     * are serialized with subscribes and reads; coalesceKey is passed through unchanged.
     */
    private inner class ControlPointWriterImpl : ControlPointWriter {
        override fun write(payload: ByteArray, coalesceKey: String?) {
            opQueue.enqueue(
                GattOp.WriteCharacteristic(
                    "00001826-0000-1000-8000-00805f9b34fb",
                    "00002ad9-0000-1000-8000-00805f9b34fb",
                    payload,
                    coalesceKey
                )
            )
        }
    }

    override fun onServicesReady(gatt: BluetoothGatt) {
        val ftms = gatt.getService(UUID.fromString("00001826-0000-1000-8000-00805f9b34fb"))
        // Without the FTMS service nothing is subscribed or read, and control.writer and
        // control.setup are never touched.
        if (ftms == null) {
            Log.w(TAG, "$deviceName: no FTMS service — device may need a firmware update")
            return
        }
        // Optional characteristics are probed up front because the same flags decide both which
        // operations get queued and what control.setup is told.
        val hasCommand = ftms.hasCharacteristic("00002ad9-0000-1000-8000-00805f9b34fb")
        val hasPowerRange = ftms.hasCharacteristic("00002ad8-0000-1000-8000-00805f9b34fb")
        val hasResistanceRange = ftms.hasCharacteristic("00002ad6-0000-1000-8000-00805f9b34fb")

        // Indoor bike data notifications first, then the control-point
        // indication, then the range and feature reads.
        subscribe("00001826-0000-1000-8000-00805f9b34fb", "00002ad2-0000-1000-8000-00805f9b34fb")
        if (hasCommand) subscribe("00001826-0000-1000-8000-00805f9b34fb", "00002ad9-0000-1000-8000-00805f9b34fb")
        if (hasPowerRange) enqueueRead("00001826-0000-1000-8000-00805f9b34fb", "00002ad8-0000-1000-8000-00805f9b34fb")
        if (hasResistanceRange) {
            enqueueRead("00001826-0000-1000-8000-00805f9b34fb", "00002ad6-0000-1000-8000-00805f9b34fb")
        }
        if (ftms.hasCharacteristic("00002acc-0000-1000-8000-00805f9b34fb")) {
            enqueueRead("00001826-0000-1000-8000-00805f9b34fb", "00002acc-0000-1000-8000-00805f9b34fb")
        }

        // The writer is assigned before setup and requestControl run, so any write they make goes
        // through opQueue. requestControl is only called when the control point exists.
        control.writer = ControlPointWriterImpl()
        control.setup(hasCommand, hasPowerRange, hasResistanceRange)
        if (hasCommand) control.requestControl()
    }

    private fun BluetoothGattService.hasCharacteristic(uuid: String): Boolean =
        getCharacteristic(UUID.fromString(uuid)) != null

    override fun handleNotification(charUuid: String, value: ByteArray) {
        when (charUuid) {
            "00002ad2-0000-1000-8000-00805f9b34fb" -> {
                // The time is read once and used both for the packet timestamp in milliseconds
                // (12.3456 s truncates to 12345) and for lastPacketAtSeconds.
                val nowSeconds = clock.nowSeconds()
                // An unparseable packet returns early, leaving trainerData, smoothed power and
                // lastPacketAtSeconds untouched and skipping onPacket.
                val data = FtmsParser.parseIndoorBikeData(value, (nowSeconds * 1000).toLong())
                    ?: return
                lastPacketAtSeconds = nowSeconds
                _trainerData.value = data
                // A packet without a power field still updates trainerData but does not feed the
                // smoother.
                data.power?.let { _smoothedPower.value = smoother.add(it) }
                onPacket?.invoke()
            }
            "00002ad9-0000-1000-8000-00805f9b34fb" -> control.onIndication(value)
        }
    }

    /**
     * Parse failures (null) are dropped silently, and reads of any other UUID are ignored.
     */
    override fun handleRead(charUuid: String, value: ByteArray) {
        when (charUuid) {
            "00002ad8-0000-1000-8000-00805f9b34fb" ->
                FtmsParser.parseSupportedPowerRange(value)?.let { control.onSupportedPowerRange(it) }
            "00002ad6-0000-1000-8000-00805f9b34fb" ->
                FtmsParser.parseSupportedResistanceRange(value)
                    ?.let { control.onSupportedResistanceRange(it) }
            "00002acc-0000-1000-8000-00805f9b34fb" ->
                FtmsParser.parseSimulationSupported(value)?.let { control.onSimulationSupported(it) }
        }
    }

    override fun onTeardown() {
        // Publishes a zeroed TrainerData stamped with the teardown time instead of null, while
        // smoothed power goes back to null.
        _trainerData.value = TrainerData.zero((clock.nowSeconds() * 1000).toLong())
        _smoothedPower.value = null
        smoother.reset()
        control.reset()
    }
}
