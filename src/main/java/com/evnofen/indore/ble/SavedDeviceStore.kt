/*
 * Keeps the saved-device list in a StateFlow that is read once from a JSON file at construction
 * and rewritten whole after each change. Every mutator passes a list transform to update, which
 * replaces the flow value and then persists. Read and write errors are swallowed: a missing or
 * unreadable file yields an empty list, and a failed write keeps only the in-memory change.
 */
package com.evnofen.indore.ble

import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.device.SavedDevice
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SavedDeviceStore(
    private val file: File
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * json is declared above this line, so it is already initialized when load() runs here during
     * construction.
     */
    private val _devices = MutableStateFlow(load())
    val devices: StateFlow<List<SavedDevice>> = _devices

    /**
     * The entry with this address moves to the end of the list. A null customName keeps the stored
     * one. For example, saving "A" with customName null over a stored "A" named "Desk" keeps
     * "Desk".
     */
    fun saveOrUpdate(device: SavedDevice) = update { devices ->
        val existing = devices.firstOrNull { it.address == device.address }
        devices.filterNot { it.address == device.address } +
            device.copy(customName = device.customName ?: existing?.customName)
    }

    fun forget(address: String) = update { devices -> devices.filterNot { it.address == address } }

    fun rename(address: String, customName: String?) = update { devices ->
        devices.map { if (it.address == address) it.copy(customName = customName) else it }
    }

    /**
     * Returns null when no device has this type.
     */
    fun mostRecent(type: DeviceType): SavedDevice? =
        _devices.value
            .filter { it.deviceType == type }
            .maxByOrNull { it.lastSeenEpochMs }

    private fun update(transform: (List<SavedDevice>) -> List<SavedDevice>) {
        _devices.value = transform(_devices.value)
        // persist reads _devices.value after the assignment, so the file gets the transformed
        // list.
        persist()
    }

    private fun load(): List<SavedDevice> = runCatching {
        if (!file.exists()) return emptyList()
        json.decodeFromString<List<StoredDevice>>(file.readText()).mapNotNull { stored ->
            // Entries with an unknown device type are skipped.
            val type = runCatching { DeviceType.valueOf(stored.deviceType) }.getOrNull()
            type?.let {
                SavedDevice(
                    address = stored.address,
                    originalName = stored.originalName,
                    customName = stored.customName,
                    deviceType = it,
                    lastSeenEpochMs = stored.lastSeenEpochMs,
                    lastRssi = stored.lastRssi,
                )
            }
        }
    }.getOrDefault(emptyList())

    private fun persist() {
        runCatching {
            val stored = _devices.value.map {
                StoredDevice(it.address, it.originalName, it.customName, it.deviceType.name, it.lastSeenEpochMs, it.lastRssi)
            }
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(stored))
        }
    }

    /**
     * deviceType is stored as a String so an unknown name drops one entry rather than failing the
     * whole decode.
     */
    @Serializable
    private data class StoredDevice(
        val address: String,
        val originalName: String,
        val customName: String? = null,
        val deviceType: String,
        val lastSeenEpochMs: Long,
        val lastRssi: Int? = null,
    )
}
