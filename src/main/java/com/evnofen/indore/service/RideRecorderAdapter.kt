/*
 * Adapts a RideRecorder to the RideRecorderPort interface. Each override makes exactly one call on
 * the wrapped recorder under its own name (for example stop goes to stopRecording and
 * recoverOrphans goes to recoverOrphanedRides) and returns that call's result unchanged. No state
 * is kept beyond the wrapped recorder.
 */
package com.evnofen.indore.service

import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.recording.RideRecorder

class RideRecorderAdapter(private val recorder: RideRecorder) : RideRecorderPort {
    override suspend fun start(
        ftp: Int?,
        fthr: Int?,
        isHRRide: Boolean,
        trainerName: String?,
        powerMeterName: String?,
        sessionId: String?,
        sessionName: String?,
        isSuggested: Boolean,
        rideModeState: RideModeState?,
    ): String {
        // The arguments are passed by position. Swapping two parameters of the same type, such as
        // ftp and fthr or trainerName and powerMeterName, would still compile but would silently
        // store the wrong values.
        return recorder.startRecording(
            ftp,
            fthr,
            isHRRide,
            trainerName,
            powerMeterName,
            sessionId,
            sessionName,
            isSuggested,
            rideModeState,
        )
    }
    override suspend fun recordTick(
        elapsedSeconds: Int,
        power: Int?,
        cadence: Int?,
        heartRate: Int?,
        targetPower: Int?,
        trainerPower: Int?,
        pmPower: Int?,
        powerMatchOffset: Int?,
    ) {
        // This call passes seven nullable Int values by position, so any reordering here would go
        // unnoticed by the compiler.
        recorder.recordTick(
            elapsedSeconds,
            power,
            cadence,
            heartRate,
            targetPower,
            trainerPower,
            pmPower,
            powerMatchOffset,
        )
    }
    override suspend fun setRideMode(isHR: Boolean) {
        recorder.setRideMode(isHR)
    }
    override suspend fun stop(intervals: List<Interval>?): RideRecorder.StopResult? {
        return recorder.stopRecording(intervals)
    }
    override suspend fun discard() {
        recorder.discardRecording()
    }
    /**
     * Unlike the other members, this is not a suspend function, so it can be called without a
     * coroutine.
     */
    override fun onBackgrounded() {
        recorder.onAppBackgrounded()
    }
    override suspend fun recoverOrphans(): List<String> {
        return recorder.recoverOrphanedRides()
    }
}
