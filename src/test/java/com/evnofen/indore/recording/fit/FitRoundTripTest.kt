/*
 * Round-trips a five-second ride through FitEncoder and FitDecoder and requires the decoded
 * records to match the input points, in order.
 */
package com.evnofen.indore.recording.fit

import com.evnofen.indore.core.data.RideDataPointEntity
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.recording.RideStats
import org.junit.Assert.assertEquals
import org.junit.Test

class FitRoundTripTest {
    @Test
    fun encodedRideDecodesToTheSameRecords() {
        val start = 1_767_261_600_500L
        val points = (1..5).map { RideDataPointEntity(rideId = "r", elapsedSeconds = it, timestampEpochMs = start + it * 1000L, power = 180 + it, cadence = 85 + it, heartRate = 140 + it) }
        val intervals = listOf(Interval(type = IntervalType.STEADY, durationSeconds = 2, powerStartPct = 60.0), Interval(type = IntervalType.RAMP, durationSeconds = 3, powerStartPct = 80.0, powerEndPct = 100.0))
        // The points go in reversed, so comparing against the ordered list also requires the
        // records to come back in time order. The stats are computed from the ordered points.
        val fit = FitEncoder.encode(points.reversed(), start, durationSeconds = 5, stats = RideStats.calculate(points, 5, ftp = 250), intervals = intervals, ftp = 250)

        // Decoded timestamps use the time base of garminTimestamp, so subtracting the start's
        // value turns each one into an offset. That offset must equal the point's elapsedSeconds,
        // for example 3 for the third point.
        val base = FitDecoder.garminTimestamp(start)
        assertEquals(
            points.map { listOf(it.elapsedSeconds.toLong(), it.power, it.heartRate, it.cadence) },
            FitDecoder.decodeRecords(fit).map { listOf(it.garminTimestamp - base, it.power, it.heartRate, it.cadence) },
        )
    }
}
