package com.evnofen.indore.recording

import com.evnofen.indore.core.data.RideDao
import com.evnofen.indore.core.data.RideDataPointEntity
import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.core.wire.RideUploadResponse
import java.util.UUID

/**
 * Ride-session write path.
 *
 * Records raw samples to the database as they arrive, finalizes aggregate
 * stats from the raw samples when the ride stops, and finalizes unfinished
 * (orphaned) rides via [recoverOrphanedRides].
 *
 * Raw samples are inserted the moment a tick arrives ([recordTick]); the ride
 * row exists from [startRecording]. [recoverOrphanedRides] finalizes rides
 * older than [ORPHAN_GUARD_MS], computing stats from whatever samples exist.
 *
 * Upload is the [uploadManager]'s concern; this class only marks rides
 * pending and delegates.
 */
class RideRecorder(
    private val dao: RideDao,
    private val uploadManager: RideUploadManager?,
    /** Injectable wall clock so tests can move time deterministically. */
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /** A ride untouched for this long is finalized by orphan recovery. */
        const val ORPHAN_GUARD_MS = 2 * 60 * 1000L

        /**
         * Orphaned rides with fewer samples than this are deleted rather
         * than finalized and uploaded.
         */
        const val MIN_ORPHAN_POINTS = 30
    }

    /** Result of a stopped ride. */
    data class StopResult(
        val rideId: String,
        val stats: RideStats,
        val upload: RideUploadResponse?,
    )

    var isRecording: Boolean = false
        private set

    var currentRideId: String? = null
        private set

    /** Stats of the most recently stopped ride. */
    var lastStats: RideStats? = null
        private set

    // Settings snapshotted at ride start (cachedFtp/cachedFthr).
    private var ftp: Int? = null
    private var fthr: Int? = null
    private var modeState: RideModeState? = null
    private var isHR = false

    /**
     * Start a new ride session: inserts a pending ride row and returns its id.
     */
    suspend fun startRecording(
        ftp: Int?,
        fthr: Int?,
        isHRRide: Boolean = false,
        trainerName: String? = null,
        powerMeterName: String? = null,
        sessionId: String? = null,
        sessionName: String? = null,
        isSuggestedSession: Boolean = false,
        rideModeState: RideModeState? = null,
    ): String {
        val id = UUID.randomUUID().toString()
        val entity = RideEntity(
            id = id,
            startedAtEpochMs = wallClock(),
            uploadStatus = "pending",
            trainerName = trainerName,
            powerMeterName = powerMeterName,
            isHRMode = isHRRide,
            workoutId = sessionId,
            workoutName = sessionName,
            isSuggested = isSuggestedSession,
            cachedFtp = ftp,
            cachedFthr = fthr,
        )
        dao.insertRide(entity)

        // Session state is set only after the insert succeeds, so a failed insert leaves the
        // recorder idle.
        currentRideId = id
        this.ftp = ftp
        this.fthr = fthr
        this.modeState = rideModeState
        this.isHR = isHRRide
        isRecording = true
        return id
    }

    /**
     * Mirror a mode flip (Power↔HR) into the persisted ride row.
     */
    suspend fun setRideMode(isHR: Boolean) {
        this.isHR = isHR
        // The flag is updated even with no active ride, but only an active ride's row is
        // rewritten.
        val id = currentRideId ?: return
        dao.getRide(id)?.let { dao.updateRide(it.copy(isHRMode = isHR)) }
    }

    /**
     * Append one sample. In HR mode the target power is not stored.
     */
    suspend fun recordTick(
        elapsedSeconds: Int,
        power: Int?,
        cadence: Int?,
        heartRate: Int?,
        targetPower: Int?,
        /** Power reported by the trainer. */
        trainerPower: Int? = null,
        /** Power reported by the power meter. */
        pmPower: Int? = null,
        powerMatchOffset: Int? = null,
    ) {
        val rideId = currentRideId ?: return
        // Ticks after a stop are dropped because reset clears both the id and the flag.
        if (!isRecording) return
        // Prefer the live mode state over the value captured at start.
        val isHRMode = modeState?.isHR ?: isHR
        val dp = RideDataPointEntity(
            rideId = rideId,
            elapsedSeconds = elapsedSeconds,
            timestampEpochMs = wallClock(),
            power = power,
            cadence = cadence,
            // Only positive heart rates are stored; anything else becomes null.
            heartRate = heartRate?.takeIf { it > 0 },
            // HR samples must not carry a target.
            targetPower = if (isHRMode) null else targetPower,
            trainerPower = trainerPower,
            pmPower = pmPower,
            powerMatchOffset = powerMatchOffset,
        )
        dao.insertDataPoint(dp)
    }

    /**
     * Stop recording and finalize stats from raw samples. Returns the result
     * for the end-of-ride summary; the ride is uploaded via [uploadManager]
     * when one is present.
     *
     * [intervals] is passed through to the upload only.
     */
    suspend fun stopRecording(intervals: List<Interval>? = null): StopResult? {
        val rideId = currentRideId ?: return null
        // If the row is gone, clear the session so later ticks are dropped and a new ride can
        // start.
        val entity = dao.getRide(rideId) ?: run {
            reset()
            return null
        }

        val samples = dao.getDataPointsSorted(rideId)
        val stoppedAt = wallClock()
        // A sample's elapsedSeconds wins over wall-clock time, so a ride running 95 s with its
        // last sample at 90 records 90. With no samples, or a last value of 0, the start-to-stop
        // gap is used instead. A gap of 95,500 ms becomes 95 s because integer division truncates.
        val finalElapsed = samples.lastOrNull()?.elapsedSeconds ?: 0
        val durationSeconds = if (finalElapsed > 0) finalElapsed else
            ((stoppedAt - entity.startedAtEpochMs) / 1000).toInt()

        // HR mode comes from the persisted row, which setRideMode keeps current, not from the
        // in-memory flag.
        val stats = RideStats.calculate(samples, durationSeconds, ftp, fthr, entity.isHRMode)

        val finalized = entity.copy(
            endedAtEpochMs = stoppedAt,
            durationSeconds = durationSeconds,
            avgPower = stats.avgPower,
            maxPower = stats.maxPower,
            normalizedPower = stats.normalizedPower,
            avgHr = stats.avgHr,
            avgCadence = stats.avgCadence,
            tss = stats.tss?.let { Math.round(it).toInt() },
            intensityFactor = stats.intensityFactor,
            kilojoules = stats.totalKilojoules,
            uploadStatus = "pending",
        )
        dao.updateRide(finalized)

        lastStats = stats
        val upload = uploadManager?.uploadRide(finalized, samples, stats, intervals)
        reset()
        return StopResult(rideId, stats, upload)
    }

    /** Discard the in-flight ride (user cancelled) — delete data + row. */
    suspend fun discardRecording() {
        currentRideId?.let { dao.deleteRide(it) }
        reset()
    }

    /**
     * Finalize rides left unfinished. Rides shorter than [MIN_ORPHAN_POINTS]
     * samples are deleted outright; the others get stats computed from their
     * raw samples and are marked pending upload. Returns the ids of the
     * finalized rides.
     */
    suspend fun recoverOrphanedRides(): List<String> {
        // A ride is orphan-eligible only once it is ORPHAN_GUARD_MS old. With now = 10,000,000 ms,
        // the cutoff is 9,880,000 ms.
        val cutoff = wallClock() - ORPHAN_GUARD_MS
        val recovered = mutableListOf<String>()
        for (ride in dao.getOrphanedRides(cutoff)) {
            val samples = dao.getDataPointsSorted(ride.id)
            if (samples.size < MIN_ORPHAN_POINTS) {
                dao.deleteRide(ride.id)
                continue
            }
            // last() cannot fail here because the size check above guarantees at least
            // MIN_ORPHAN_POINTS samples.
            val duration = samples.last().elapsedSeconds
            val stats = RideStats.calculate(samples, duration, ride.cachedFtp, ride.cachedFthr, ride.isHRMode)
            val finalized = ride.copy(
                endedAtEpochMs = ride.startedAtEpochMs + duration * 1000L,
                durationSeconds = duration,
                avgPower = stats.avgPower,
                maxPower = stats.maxPower,
                normalizedPower = stats.normalizedPower,
                avgHr = stats.avgHr,
                avgCadence = stats.avgCadence,
                tss = stats.tss?.let { Math.round(it).toInt() },
                intensityFactor = stats.intensityFactor,
                kilojoules = stats.totalKilojoules,
                uploadStatus = "pending",
            )
            // The finalized row is saved before any upload, so stats persist even without an
            // upload manager.
            dao.updateRide(finalized)
            recovered.add(ride.id)
            uploadManager?.uploadRide(finalized, samples, stats, null)
        }
        return recovered
    }

    /** Lifecycle hook — samples are persisted as they arrive, so nothing
     *  needs flushing on background. */
    fun onAppBackgrounded() {
        // Intentional no-op.
    }

    // Clearing the settings snapshot keeps the next ride from inheriting these values. lastStats
    // is deliberately kept for the summary.
    private fun reset() {
        currentRideId = null
        ftp = null
        fthr = null
        modeState = null
        isHR = false
        isRecording = false
    }
}
