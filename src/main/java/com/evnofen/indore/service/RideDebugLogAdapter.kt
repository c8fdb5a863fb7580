/*
 * Forwards start and stop unchanged to DebugLogClient.
 */
package com.evnofen.indore.service

import com.evnofen.indore.net.DebugLogClient

/** [RideDebugLog] over the diagnostics [DebugLogClient]. */
class RideDebugLogAdapter(private val client: DebugLogClient) : RideDebugLog {
    override fun start() = client.start()
    override suspend fun stop() = client.stop()
    /**
     * Warnings pass the fixed first argument "ride" ahead of the caller's message and data.
     */
    override fun warn(message: String, data: Map<String, String>?) =
        client.warn("ride", message, data)
}
