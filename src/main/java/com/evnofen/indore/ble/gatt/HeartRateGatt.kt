/*
 * Feeds heart rate from a BLE device into HeartRateIngest. After service discovery it subscribes
 * to characteristic 2a37 of service 180d, but only if the device has that service. Each
 * notification is parsed with HeartRateParser and the result is ingested. The HeartRateFeed
 * queries, direct ingest and both teardown paths all go to the same hrIngest, so GATT readings and
 * directly ingested values share one state.
 */
package com.evnofen.indore.ble.gatt

import android.bluetooth.BluetoothGatt
import android.content.Context
import com.evnofen.indore.ble.HeartRateIngest
import com.evnofen.indore.ble.HeartRateParser
import com.evnofen.indore.core.clock.MonotonicClock
import com.evnofen.indore.core.device.HeartRateFeed
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Heart Rate Service (0x180D) over GATT. */
class HeartRateGatt(
    context: Context,
    scope: CoroutineScope,
    clock: MonotonicClock,
) : GattConnection(context, scope), HeartRateFeed {

    private val hrIngest = HeartRateIngest(clock)

    override val heartRate: StateFlow<Int> = hrIngest.heartRate

    override fun onServicesReady(gatt: BluetoothGatt) {
        if (gatt.getService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")) == null) {
            return // not an HR device
        }
        subscribe("0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb")
    }

    override fun handleNotification(charUuid: String, value: ByteArray) {
        // Other characteristics are ignored; the comparison relies on the base class lowercasing
        // UUIDs. A null parse result drops the packet.
        if (charUuid != "00002a37-0000-1000-8000-00805f9b34fb") return
        HeartRateParser.parseHeartRateMeasurement(value)?.let(hrIngest::ingest)
    }

    override fun ingest(bpm: Int) = hrIngest.ingest(bpm)

    override fun isStale(afterSeconds: Double): Boolean = hrIngest.isStale(afterSeconds)

    override fun isSignalBad(staleAfterSeconds: Double, frozenAfterSeconds: Double): Boolean =
        hrIngest.isSignalBad(staleAfterSeconds, frozenAfterSeconds)

    override fun teardown() = hrIngest.teardown()

    /**
     * Both the base class's link teardown and the feed's own teardown reset hrIngest.
     */
    override fun onTeardown() = hrIngest.teardown()
}
