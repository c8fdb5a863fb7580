package com.evnofen.indore.ble

import com.evnofen.indore.core.device.DeviceType

/**
 * Picks a [DeviceType] from advertised service UUIDs. Advertisements with
 * several known services resolve in favor of trainer, then power meter.
 */
fun inferDeviceType(advertisedServiceUuids: List<String>): DeviceType? {
    val uuids = advertisedServiceUuids.map { it.lowercase() }

    return when {
        uuids.contains("00001826-0000-1000-8000-00805f9b34fb") -> DeviceType.TRAINER
        uuids.contains("6e40fec1-b5a3-f393-e0a9-e50e24dcca9e") -> DeviceType.TRAINER
        uuids.contains("00001818-0000-1000-8000-00805f9b34fb") -> DeviceType.POWER_METER
        uuids.contains("0000180d-0000-1000-8000-00805f9b34fb") -> DeviceType.HEART_RATE_MONITOR
        else -> null
    }
}
