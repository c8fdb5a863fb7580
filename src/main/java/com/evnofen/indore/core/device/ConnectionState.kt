/*
 * Closed set of connection states; only Connecting and Connected carry a device name.
 */
package com.evnofen.indore.core.device

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object BluetoothOff : ConnectionState
    data object Unauthorized : ConnectionState
    data object Scanning : ConnectionState
    data class Connecting(val name: String) : ConnectionState
    data class Connected(val name: String) : ConnectionState

    /**
     * Connecting still reports false here.
     */
    val isConnected: Boolean get() = this is Connected
}
