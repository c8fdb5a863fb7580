/*
 * Restoring lists the remote rides, reads the completed local rides once from the DAO flow, then
 * walks the remote list in order. For each remote ride it either backfills a description or
 * inserts a new RideEntity together with its decoded samples. If the listing fails, the result is
 * zeros. If a FIT download fails, the ride row stays inserted without samples.
 */
package com.evnofen.indore.recording

import com.evnofen.indore.core.data.RideDao
import com.evnofen.indore.core.data.RideDataPointEntity
import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.recording.fit.FitDecoder
import java.time.Instant
import kotlinx.coroutines.flow.first

/**
 * Rehydrates the local ride database from the backend.
 *
 * Each remote ride is matched to any local row by start second (±1); matched rides get any
 * missing description backfilled, unmatched rides are inserted and their FIT samples are
 * decoded into [RideDataPointEntity].
 */
class RideHistoryRestorer(
    private val dao: RideDao,
    private val api: RideHistoryApi,
) {
    /**
     * Counts of remote rides inserted and of local rides whose description was filled in.
     */
    data class Result(val restored: Int, val backfilled: Int)

    suspend fun restore(): Result {
        val items = api.listRides() ?: return Result(0, 0)
        val locals = dao.observeCompletedRides().first()
        // Index local rides by start second; neighbouring seconds are also checked below.
        val bySecond = HashMap<Long, RideEntity>()
        /**
         * Two local rides in the same second collapse to one entry, and the later one in the list
         * wins.
         */
        for (ride in locals) bySecond[ride.startedAtEpochMs / 1000] = ride

        var restored = 0
        var backfilled = 0
        for (item in items) {
            // Items whose startedAt cannot be parsed are skipped without being counted.
            val started = parseInstant(item.startedAt) ?: continue
            val second = started.epochSecond
            // The exact second is tried first, then the second before, then the second after; e.g.
            // a remote start at second 1000 matches a local ride at 999 when none sits at 1000.
            val existing = bySecond[second] ?: bySecond[second - 1] ?: bySecond[second + 1]
            if (existing != null) {
                // Local text is never overwritten, and an empty remote description backfills
                // nothing.
                if (existing.rideDescription.isNullOrEmpty() && !item.description.isNullOrEmpty()) {
                    dao.setDescription(existing.id, item.description)
                    backfilled++
                }
                continue
            }

            val startedMs = started.toEpochMilli()
            // The end time is the start plus the duration in seconds; e.g. duration 3600 gives
            // startedMs + 3,600,000. Missing powers become 0, TSS is rounded to the nearest
            // integer, and the free-ride label maps to a null workout name.
            val entity = RideEntity(
                id = item.id,
                startedAtEpochMs = startedMs,
                endedAtEpochMs = startedMs + item.duration.toLong() * 1000,
                durationSeconds = item.duration,
                avgPower = item.avgPower ?: 0,
                maxPower = item.maxPower ?: 0,
                normalizedPower = item.normalizedPower,
                avgHr = item.avgHr,
                avgCadence = item.avgCadence,
                tss = item.tss?.let { Math.round(it).toInt() },
                kilojoules = item.kilojoules,
                uploadStatus = "uploaded",
                rideDescription = item.description,
                trainerName = item.trainerName,
                powerMeterName = item.powerMeterName,
                workoutName = item.label?.takeIf { it != FREE_RIDE_LABEL },
            )
            dao.insertRide(entity)

            api.fetchFit(item.id)?.let { bytes ->
                val baseGarmin = FitDecoder.garminTimestamp(startedMs)
                for (record in FitDecoder.decodeRecords(bytes)) {
                    // The offset is the record's time minus the ride start on the FIT time base;
                    // e.g. base 1000 and record 1065 give 65 s and startedMs + 65,000. Records
                    // stamped before the start clamp to 0.
                    val offset = (record.garminTimestamp - baseGarmin).coerceAtLeast(0L).toInt()
                    dao.insertDataPoint(
                        RideDataPointEntity(
                            rideId = entity.id,
                            elapsedSeconds = offset,
                            timestampEpochMs = startedMs + offset * 1000L,
                            power = record.power,
                            cadence = record.cadence,
                            heartRate = record.heartRate,
                        ),
                    )
                }
            }
            // Registering the inserted ride makes a later item in the same response within a
            // second of it count as a match rather than a second insert.
            bySecond[second] = entity
            restored++
        }
        return Result(restored, backfilled)
    }

    /**
     * Any parse failure yields null, so the caller skips that item.
     */
    private fun parseInstant(iso: String): Instant? = try {
        Instant.parse(iso)
    } catch (_: Exception) {
        null
    }

    companion object {
        private const val FREE_RIDE_LABEL = "Free Ride"
    }
}
