/*
 * Declares the engine contract. Because it extends RideEngineCallbacks, every implementation
 * exposes the listener hooks alongside the state flow and the ride commands.
 */
package com.evnofen.indore.core.engine

import com.evnofen.indore.core.model.BaseRideConfig
import com.evnofen.indore.core.model.Interval
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives a ride: interval progression, countdowns, target power and kilojoule tracking,
 * published through [state].
 */
interface RideEngine : RideEngineCallbacks {
    /**
     * The type is read-only, so collectors observe snapshots but cannot emit into it.
     */
    val state: StateFlow<RideEngineState>
    var ftp: Int?

    fun loadDefaultRide(config: BaseRideConfig)
    fun loadSession(intervals: List<Interval>)
    fun start()
    fun pause()
    fun resume()
    fun stop()
    fun appendCooldownAndStop(minutes: Int)
    fun tick()
    fun skipToNextInterval()
    fun seekToElapsed(target: Double)
    fun applyManualOffset(deltaWatts: Int)
    fun resetManualOffset()
    var rideElapsed: Double
    fun catchUp(toRideElapsed: Double)
    fun reportActualPower(watts: Int)
}
