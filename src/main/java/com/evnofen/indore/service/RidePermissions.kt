package com.evnofen.indore.service

import android.Manifest
import android.os.Build

/**
 * The single runtime-permission contract for starting a ride.
 */
internal object RidePermissions {
    const val POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS

    const val BLUETOOTH_SCAN = Manifest.permission.BLUETOOTH_SCAN

    const val BLUETOOTH_CONNECT = Manifest.permission.BLUETOOTH_CONNECT

    /** Android 13+ notifications plus Android 12+ Bluetooth scanning/connection. */
    fun requestList(sdkInt: Int = Build.VERSION.SDK_INT): List<String> = buildList {
        // TIRAMISU is API 33.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) add(POST_NOTIFICATIONS)
        // S is API 31. This is the same pair as bluetoothPermissions.
        if (sdkInt >= Build.VERSION_CODES.S) {
            add(BLUETOOTH_CONNECT)
            add(BLUETOOTH_SCAN)
        }
    }

    /** Android 12+ permissions required before starting a live device read. */
    fun bluetoothPermissions(sdkInt: Int = Build.VERSION.SDK_INT): List<String> =
        if (sdkInt >= Build.VERSION_CODES.S) listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        else emptyList()

    /**
     * Everything the start flow needs from one permission read. Starting needs a Bluetooth grant
     * (when Bluetooth permissions apply); notifications are only checked on API 33+.
     */
    data class Outcome(val canStart: Boolean, val notificationsGranted: Boolean)

    /**
     * Bluetooth needs only one of its grants to allow a start, and below API 31 it never blocks.
     * Below API 33 notifications count as granted. Example: API 32 with nothing granted gives
     * canStart false and notificationsGranted true.
     */
    fun outcome(sdkInt: Int, isGranted: (String) -> Boolean): Outcome {
        val bt = bluetoothPermissions(sdkInt)
        return Outcome(
            canStart = bt.isEmpty() || bt.any(isGranted),
            notificationsGranted = sdkInt < Build.VERSION_CODES.TIRAMISU ||
                isGranted(POST_NOTIFICATIONS),
        )
    }
}
