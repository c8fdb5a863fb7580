package com.evnofen.indore.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import com.evnofen.indore.core.device.DiscoveredDevice

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Scans for fitness devices advertising one of SCAN_SERVICE_UUIDS and
// classifies them by their advertised service UUIDs. Scans stop
// automatically after AUTO_STOP_MS.
class BleScanner(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices

    private var autoStopJob: Job? = null
    private var scanning = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val serviceUuids = result.scanRecord?.serviceUuids
                ?.map { it.uuid.toString() }
                ?: return
            val type = inferDeviceType(serviceUuids) ?: return
            val name = result.scanRecord?.deviceName ?: result.device?.name ?: return
            val discovered = DiscoveredDevice(
                address = result.device.address,
                name = name,
                deviceType = type,
                rssi = result.rssi,
            )
            _discoveredDevices.value =
                _discoveredDevices.value.filterNot { it.address == discovered.address } + discovered
        }
    }

    fun start() {
        if (scanning) return
        // Throttle repeated scan starts: at most MAX_STARTS_PER_WINDOW starts
        // within a rolling DEBOUNCE_WINDOW_MS window.
        val now = SystemClock.elapsedRealtime()
        while (recentStartsMs.isNotEmpty() && now - recentStartsMs.first() > DEBOUNCE_WINDOW_MS) {
            recentStartsMs.removeFirst()
        }
        if (recentStartsMs.size >= MAX_STARTS_PER_WINDOW) {
            Log.w(TAG, "scan start debounced (${recentStartsMs.size} starts in 30 s)")
            return
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val scannerLe = adapter.bluetoothLeScanner ?: return

        // Filter by service UUIDs to ignore non-fitness BLE traffic.
        val filters = SCAN_SERVICE_UUIDS.map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build()
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        _discoveredDevices.value = emptyList()
        scannerLe.startScan(filters, settings, callback)
        recentStartsMs.addLast(now)
        scanning = true

        autoStopJob = scope.launch {
            delay(AUTO_STOP_MS)
            stop()
        }
    }

    fun stop() {
        if (!scanning) return
        scanning = false
        autoStopJob?.cancel()
        autoStopJob = null
        runCatching {
            context.getSystemService(BluetoothManager::class.java)?.adapter
                ?.bluetoothLeScanner
                ?.stopScan(callback)
        }
    }

    // Elapsed-realtime timestamps of recent scan starts, oldest first.
    private val recentStartsMs = ArrayDeque<Long>()

    companion object {
        const val TAG = "IndoreBle"
        const val AUTO_STOP_MS = 30_000L
        const val DEBOUNCE_WINDOW_MS = 30_000L
        const val MAX_STARTS_PER_WINDOW = 5

        // Service UUIDs we recognize.
        val SCAN_SERVICE_UUIDS = listOf<String>(
            "00001826-0000-1000-8000-00805f9b34fb", // Fitness Machine Service (FTMS, 16-bit)
            "00001818-0000-1000-8000-00805f9b34fb", // Cycling Power Service
            "0000180d-0000-1000-8000-00805f9b34fb", // Heart Rate Service
            "6e40fec1-b5a3-f393-e0a9-e50e24dcca9e", // Proprietary trainer service
        )
    }
}
