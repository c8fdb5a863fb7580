/*
 * Exercises DeviceStack.create in both modes. With simMode false, the tests feed scan results,
 * GATT services and notifications through Robolectric's Bluetooth shadows, then read the
 * coordinator's flows and the bytes it wrote. With simMode true, they check the simulated trainer
 * and a PowerMatch fed from simulated readings. All coordinators run in one TestScope whose
 * virtual time is also the clock, so delays and retries move only through advanceTimeBy.
 */
package com.evnofen.indore.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.evnofen.indore.ble.sim.SimDeviceCoordinator
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.ControlState
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.device.DiscoveredDevice
import com.evnofen.indore.core.model.TrainerData
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device jobs through [DeviceStack.create]: real BLE on Robolectric's shadows, and sim mode. */
@RunWith(RobolectricTestRunner::class)
class DeviceStackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
    private val scope = TestScope()
    private val clock = object : MonotonicClock {
        // Virtual milliseconds from the test scheduler become seconds, so 1_500 ms advanced reads
        // as 1.5.
        override fun nowSeconds() = scope.testScheduler.currentTime / 1000.0
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * Expands a 16-bit assigned number into the Bluetooth base UUID, so "1826" becomes
     * 00001826-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** Connects [type] at [address] through the coordinator and returns the GATT client it opened. */
    private fun connect(coord: DeviceCoordinator, address: String, type: DeviceType): BluetoothGatt {
        coord.connect(DiscoveredDevice(address = address, name = "Dev $address", deviceType = type, rssi = -50))
        // Each connectGatt call is recorded on the remote device's shadow, so the last entry is
        // the client just opened for this address.
        return shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()
    }

    /**
     * Fires the client's registered callback as if the device had sent a notification. The
     * characteristic carries only the UUID, and the value arrives as the separate byte argument.
     */
    private fun notify(gatt: BluetoothGatt, short: String, vararg b: Int) =
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, BluetoothGattCharacteristic(uuid(short), 0, 0), bytes(*b))

    @Test
    fun scanResultBecomesTypedDeviceAndConnectForgetUpdateSavedDevices() {
        // Advertisement: 16-bit service list with FTMS (0x1826), complete local name "KICKR".
        val record = ScanRecord.parseFromBytes(bytes(3, 3, 0x26, 0x18, 6, 9, 'K'.code, 'I'.code, 'C'.code, 'K'.code, 'R'.code))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("AA:BB:CC:00:00:01"), record, -58, 0L))
        // The scan result is queued on the shadow scanner beforehand, so the single discovered
        // device can be read right after startScanning with no time advanced.
        val coord = DeviceStack.create(app, scope, clock, simMode = false)

        coord.startScanning()
        val found = coord.discoveredDevices.value.single()
        assertEquals(DiscoveredDevice("AA:BB:CC:00:00:01", "KICKR", DeviceType.TRAINER, -58), found)

        coord.connect(found)
        // A status-133 failure schedules a reopen; a disconnect before it fires keeps the link down.
        fun gatts() = shadowOf(adapter.getRemoteDevice(found.address)).bluetoothGatts
        shadowOf(gatts().single()).gattCallback.onConnectionStateChange(gatts().single(), 133, BluetoothProfile.STATE_DISCONNECTED)
        coord.disconnect(DeviceType.TRAINER)
        // Ten virtual seconds let any scheduled reopen run. The client count staying at one shows
        // the disconnect cancelled it.
        scope.testScheduler.advanceTimeBy(10_000)
        assertEquals(1, gatts().size)
        assertEquals(ConnectionState.Disconnected, coord.connectionState(DeviceType.TRAINER).value)
        // The connect attempt alone records a saved device with the discovered address, name, type
        // and RSSI, even though the link then failed.
        val saved = coord.savedDevices.value.single()
        assertEquals(listOf("AA:BB:CC:00:00:01", "KICKR", DeviceType.TRAINER, -58),
            listOf(saved.address, saved.displayName, saved.deviceType, saved.lastRssi))
        coord.forget(saved)
        assertTrue(coord.savedDevices.value.isEmpty())
    }

    @Test
    fun gattDataIsParsedAndTrainerControlIsClampedToTheReportedRanges() {
        val coord = DeviceStack.create(app, scope, clock, simMode = false)
        val trainer = connect(coord, "AA:BB:CC:00:00:01", DeviceType.TRAINER)
        val ftms = BluetoothGattService(uuid("1826"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        ftms.addCharacteristic(BluetoothGattCharacteristic(uuid("2ad2"), 0, 0))
        ftms.addCharacteristic(BluetoothGattCharacteristic(uuid("2ad9"), PROPERTY_WRITE, 0))
        // Power range 0..1000 W step 1; resistance range 0..10.0 step 1.0 (0.1 units).
        ftms.addCharacteristic(BluetoothGattCharacteristic(uuid("2ad8"), PROPERTY_READ, 0).apply { value = bytes(0, 0, 0xE8, 3, 1, 0) })
        ftms.addCharacteristic(BluetoothGattCharacteristic(uuid("2ad6"), PROPERTY_READ, 0).apply { value = bytes(0, 0, 100, 0, 10, 0) })
        shadowOf(trainer).addDiscoverableService(ftms)
        // The service is added before the connection is reported, so the discovery that follows
        // finds FTMS and its characteristics.
        shadowOf(trainer).notifyConnection("AA:BB:CC:00:00:01")
        // The coordinator writes this to the control point by itself after discovery, before any
        // test call asks for control.
        assertArrayEquals(bytes(0), shadowOf(trainer).latestWrittenBytes) // Request Control

        // Indoor bike data: speed + cadence + power; then no speed, resistance + power + energy + HR; then cut short.
        fun bike(vararg b: Int) = notify(trainer, "2ad2", *b).let { coord.trainer.trainerData.value!!.copy(timestampMillis = 0) }
        // Flags 0x44 leave bit 0 clear, so speed is present, along with cadence and power. 0xC4, 9
        // is 2500 at 0.01 km/h (25.0), 180 at 0.5 rpm is 90, and 250 is watts.
        assertEquals(TrainerData(0, power = 250, cadence = 90.0, speed = 25.0), bike(0x44, 0, 0xC4, 9, 180, 0, 250, 0))
        // Flags 0x0361 set bit 0, so there is no speed. Then come resistance 10, power 0x012C =
        // 300 W, five energy bytes and heart rate 140.
        assertEquals(TrainerData(0, power = 300, heartRate = 140, resistanceLevel = 10),
            bike(0x61, 3, 10, 0, 0x2C, 1, 0, 0, 0, 0, 0, 140))
        // These are the first packet's flags, but the packet is cut after speed. The fields that
        // fit are kept, and the missing cadence and power come back null.
        assertEquals(TrainerData(0, speed = 25.0), bike(0x44, 0, 0xC4, 9))

        notify(trainer, "2ad9", 0x80, 0, 1) // control-point response: Request Control succeeded
        assertEquals(ControlState.CONTROLLED, coord.trainerControl.controlState.value)
        // 1500 W is above the reported 1000 W maximum, so the opcode-5 write carries 1000 as
        // little-endian 0xE8, 3.
        coord.trainerControl.setTargetPower(1500)
        assertArrayEquals(bytes(5, 0xE8, 3), shadowOf(trainer).latestWrittenBytes)
        // 20.0 is clamped to the 10.0 maximum and sent in 0.1 units as the single byte 100 after
        // opcode 4.
        coord.trainerControl.setResistanceLevel(20.0)
        assertArrayEquals(bytes(4, 100), shadowOf(trainer).latestWrittenBytes)

        val meter = connect(coord, "AA:BB:CC:00:00:02", DeviceType.POWER_METER)
        notify(meter, "2a63", 0, 0, 0xC8, 0)
        assertEquals(200, coord.powerMeter.instantPower.value)

        val strap = connect(coord, "AA:BB:CC:00:00:03", DeviceType.HEART_RATE_MONITOR)
        notify(strap, "2a37", 0, 72)
        assertEquals(72, coord.heartRate.heartRate.value)
        // With flag bit 0 set, the value is 16-bit little-endian, so 0x2C, 1 gives 300.
        notify(strap, "2a37", 1, 0x2C, 1)
        assertEquals(300, coord.heartRate.heartRate.value)
        notify(strap, "2a37", 1, 0x2C) // 16-bit flag with one byte: dropped
        assertEquals(300, coord.heartRate.heartRate.value)
    }

    @Test
    fun simTrainerFollowsTargetAndPowerMatchConverges() {
        val coord = DeviceStack.create(app, scope, clock, simMode = true) as SimDeviceCoordinator
        coord.trainerControl.setTargetPower(250)
        scope.testScheduler.advanceTimeBy(20_000)
        val data = coord.trainer.trainerData.value!!
        assertEquals(250.0, data.power!!.toDouble(), 5.0)
        assertEquals(85.0, data.cadence)

        // The meter reads 20 W under the trainer; the match offset (trainer - meter) converges to it.
        coord.powerMeter.biasWatts = -20
        // The match is activated with a 250 W raw target before any samples arrive, so every
        // sample feeds the offset estimate.
        val match = PowerMatch(clock).apply { activate(); setRawTarget(250) }
        repeat(60) {
            scope.testScheduler.advanceTimeBy(1_000)
            match.addSample(coord.trainer.smoothedPower.value!!, coord.powerMeter.smoothedPower.value!!)
        }
        assertEquals(20.0, match.currentOffset, 1.0)
        // The adjusted target adds the learned offset to the raw target: 250 + 20 = 270.
        assertEquals(270, match.adjustedTarget)
    }
}
