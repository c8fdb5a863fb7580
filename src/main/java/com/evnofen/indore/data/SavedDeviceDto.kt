/*
 * Converts between the persisted JSON form of a saved device and the SavedDevice model. The enum
 * deviceType travels as its constant name: from writes it with name and toModel reads it back with
 * valueOf, so a round trip keeps every field.
 */
package com.evnofen.indore.data

import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.device.SavedDevice
import kotlinx.serialization.Serializable

@Serializable
data class SavedDeviceDto(
    val address: String,
    val originalName: String,
    val customName: String? = null,
    val deviceType: String,
    val lastSeenEpochMs: Long,
    val lastRssi: Int? = null,
) {
    /**
     * DeviceType.valueOf throws IllegalArgumentException when deviceType names no constant;
     * SettingsStore decodes inside runCatching, so such a record empties the whole list read back.
     */
    fun toModel(): SavedDevice =
        SavedDevice(
            address = address,
            originalName = originalName,
            customName = customName,
            deviceType = DeviceType.valueOf(deviceType),
            lastSeenEpochMs = lastSeenEpochMs,
            lastRssi = lastRssi,
        )

    companion object {
        fun from(model: SavedDevice): SavedDeviceDto =
            SavedDeviceDto(
                address = model.address,
                originalName = model.originalName,
                customName = model.customName,
                deviceType = model.deviceType.name,
                lastSeenEpochMs = model.lastSeenEpochMs,
                lastRssi = model.lastRssi,
            )
    }
}
