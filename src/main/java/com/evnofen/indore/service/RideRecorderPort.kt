/*
 * Declares the recording operations a ride session needs: start a recording, add per-tick samples,
 * switch ride mode, stop or discard, handle backgrounding, and recover orphaned rides. Every
 * member suspends except onBackgrounded.
 */
package com.evnofen.indore.service

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.recording.RideRecorder

interface RideRecorderPort {
    suspend fun start(
        ftp: Int?,
        fthr: Int?,
        isHRRide: Boolean,
        trainerName: String?,
        powerMeterName: String?,
        sessionId: String?,
        sessionName: String?,
        isSuggested: Boolean,
        rideModeState: RideModeState?,
    ): String
    suspend fun recordTick(
        elapsedSeconds: Int,
        power: Int?,
        cadence: Int?,
        heartRate: Int?,
        targetPower: Int?,
        trainerPower: Int?,
        pmPower: Int?,
        powerMatchOffset: Int?,
    )
    suspend fun setRideMode(isHR: Boolean)
    /**
     * The intervals list and the returned StopResult may both be null.
     */
    suspend fun stop(intervals: List<Interval>?): RideRecorder.StopResult?
    suspend fun discard()
    fun onBackgrounded()
    suspend fun recoverOrphans(): List<String>
}
