/*
 * Serializable record of a host, port and pairing code, with a shared default.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class ActiveRideRegistration(
    val wsHost: String,
    val wsPort: Int,
    val pairingCode: String,
) {
    companion object {
        /**
         * Created once, so every reference shares this object.
         */
        val empty = ActiveRideRegistration(wsHost = "", wsPort = 0, pairingCode = "")
    }
}
