/*
 * Turns a recorded ride into an upload by FIT-encoding its points and packaging the stats and
 * metadata into a `RideUploadRequest`. It hands that request to the injected `RideUploadClient`
 * and writes the outcome back through `RideDao`. `retryPendingUploads` feeds stored rides back
 * through `uploadRide`. It rebuilds each ride's stats from the saved points with the ride's cached
 * FTP, FTHR and HR-mode flag.
 */
package com.evnofen.indore.recording

import com.evnofen.indore.core.data.RideDao
import com.evnofen.indore.core.data.RideDataPointEntity
import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.wire.RideUploadResponse
import com.evnofen.indore.core.wire.UploadIntervalDto
import com.evnofen.indore.recording.fit.FitEncoder

/**
 * Ride upload orchestration. The FIT encode is done by FitEncoder; transport
 * is [RideUploadClient]. Status transitions: pending -> uploaded/failed.
 */
class RideUploadManager(
    private val dao: RideDao,
    private val client: RideUploadClient,
) {
    /** Encode + upload one ride. On success marks uploaded (+ stores description);
     *  on failure marks failed; when logged out leaves the status unchanged.
     *  Returns the response on success, else null. */
    suspend fun uploadRide(
        ride: RideEntity,
        points: List<RideDataPointEntity>,
        stats: RideStats,
        intervals: List<Interval>?,
    ): RideUploadResponse? {
        // Points are sorted by elapsed time here, so callers may pass them in any order.
        val fit = FitEncoder.encode(
            dataPoints = points.sortedBy { it.elapsedSeconds },
            startedAtEpochMs = ride.startedAtEpochMs,
            durationSeconds = ride.durationSeconds,
            stats = stats,
            intervals = intervals,
            ftp = ride.cachedFtp,
        )
        val request = RideUploadRequest(
            fitBytes = fit,
            clientRideId = ride.id,
            durationSeconds = ride.durationSeconds,
            startedAtEpochMs = ride.startedAtEpochMs,
            avgPower = stats.avgPower,
            maxPower = stats.maxPower,
            avgHr = stats.avgHr,
            avgCadence = stats.avgCadence,
            normalizedPower = stats.normalizedPower,
            tss = stats.tss,
            kilojoules = stats.totalKilojoules,
            workoutId = ride.workoutId,
            workoutName = ride.workoutName,
            trainerName = ride.trainerName,
            powerMeterName = ride.powerMeterName,
            intervals = intervals?.takeIf { it.isNotEmpty() }?.map {
                UploadIntervalDto(it.type, it.durationSeconds, it.powerStartPct, it.powerEndPct, it.label)
            },
        )
        return when (val outcome = client.upload(request)) {
            is RideUploadOutcome.Success -> {
                // The status is written before the response is returned. A description is stored
                // only when the server sends one.
                dao.setUploadStatus(ride.id, "uploaded")
                outcome.response.description?.let { dao.setDescription(ride.id, it) }
                outcome.response
            }
            // The stored status is left as it was, and nothing is written.
            RideUploadOutcome.LoggedOut -> null
            RideUploadOutcome.Failed -> {
                dao.setUploadStatus(ride.id, "failed")
                null
            }
        }
    }

    /** Retry all PENDING rides (FIT rebuilt from stored data points). Returns success count. */
    suspend fun retryPendingUploads(): Int {
        var count = 0
        // Rides upload one at a time. Each failure is marked failed and does not stop the loop,
        // and only successful uploads add to the count.
        for (ride in dao.getPendingUploads()) {
            val points = dao.getDataPointsSorted(ride.id)
            val stats = RideStats.calculate(
                dataPoints = points,
                duration = ride.durationSeconds,
                ftp = ride.cachedFtp,
                fthr = ride.cachedFthr,
                isHRRide = ride.isHRMode,
            )
            // Intervals are passed as null, so a retried upload carries no interval data in the
            // FIT file or in the request.
            if (uploadRide(ride, points, stats, null) != null) count++
        }
        return count
    }
}
