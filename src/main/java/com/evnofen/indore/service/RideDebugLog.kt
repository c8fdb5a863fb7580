package com.evnofen.indore.service

/**
 * The ride's remote-diagnostics sink. Ride-scoped: [start] opens it for a
 * ride and [stop] closes it.
 */
interface RideDebugLog {

    /** Starts logging for the ride. */
    fun start()

    /** A recoverable degradation the ride absorbed — a warning. */
    fun warn(message: String, data: Map<String, String>? = null)

    /** Stops logging for the ride. */
    suspend fun stop()
}
