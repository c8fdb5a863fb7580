package com.evnofen.indore.service

import com.evnofen.indore.core.model.HRBand
import com.evnofen.indore.core.model.HRZone

/**
 * Decides whether a session is an HR-mode session and, if so, which BPM band
 * it targets. Anything that cannot yield a band falls back to power mode.
 */
object HrModeCapture {

    /**
     * @param explicitFlag the start point's explicit HR-mode flag.
     * @param isUserSession HR mode only applies when this is false.
     * @param groupContextActive HR mode only applies when this is false.
     * @return whether this session is an HR-mode session, and if so the
     *   absolute BPM band.
     */
    fun capture(
        explicitFlag: Boolean,
        isUserSession: Boolean,
        groupContextActive: Boolean,
        useAbsoluteBpm: Boolean,
        hrZone: Int,
        absoluteBpm: Int,
        fthr: Int?,
    ): Result {
        // Any failed precondition yields power mode; e.g. a user session with explicitFlag true
        // still returns power.
        if (!explicitFlag || isUserSession || groupContextActive) {
            return Result.power
        }
        // Absolute mode takes the band straight from absoluteBpm, ignoring hrZone and fthr.
        val band = if (useAbsoluteBpm) {
            HRBand.absolute(absoluteBpm)
        } else {
            // A zone needs an FTHR baseline; without one there is no
            // band, so the ride stays a power ride.
            val fthrVal = fthr ?: return Result.power
            // A zone with no BPM range for this FTHR also falls back to power, so capture never
            // returns isHR true with a null band.
            HRZone.fromNumber(hrZone).bpmRange(fthrVal) ?: return Result.power
        }
        return Result(isHR = true, band = band)
    }

    /**
     * From capture, band is null exactly when isHR is false.
     */
    data class Result(val isHR: Boolean, val band: HRBand?) {
        companion object {
            val power = Result(isHR = false, band = null)
        }
    }
}
