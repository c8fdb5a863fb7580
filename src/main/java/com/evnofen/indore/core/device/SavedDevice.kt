/*
 * Remembered device record with an optional user rename and last-seen signal details.
 */
package com.evnofen.indore.core.device

data class SavedDevice(
    val address: String,
    val originalName: String,
    val customName: String? = null,
    val deviceType: DeviceType,
    val lastSeenEpochMs: Long,
    val lastRssi: Int? = null,
) {
    /**
     * A null customName falls back to originalName.
     */
    val displayName: String get() = customName ?: originalName
}
