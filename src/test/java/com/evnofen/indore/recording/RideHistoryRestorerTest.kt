/*
 * Checks that RideHistoryRestorer copies rides that the server has but the in-memory database
 * lacks, decoding each ride's FIT file into local data points. The server gets two rides built
 * from the same three-point FIT encoding. A local ride already covers the second one, so the
 * restore reports one ride restored and none backfilled.
 */
package com.evnofen.indore.recording

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.core.data.IndoreDatabase
import com.evnofen.indore.core.data.RideDataPointEntity
import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.recording.fit.FitEncoder
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideHistoryRestorerTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), IndoreDatabase::class.java).build()
    private val dao = db.rideDao()
    private val net = SignedIn().also { it.login() }

    @After
    fun close() {
        db.close()
        net.server.stop()
    }

    @Test
    fun serverRideNotLocalIsRestoredWithItsPointsAndALocalOneIsSkipped() = runBlocking {
        val start = Instant.parse("2026-01-02T10:00:00Z").toEpochMilli()
        // The points are encoded with timestamp 0; the restored copies get their timestamps from
        // the ride start plus the elapsed seconds.
        val points = (1..3).map { RideDataPointEntity(rideId = "x", elapsedSeconds = it, timestampEpochMs = 0, power = 150 + it, cadence = 80, heartRate = 130) }
        val fit = FitEncoder.encode(points, start, durationSeconds = 3, stats = RideStats.calculate(points, 3, ftp = null))
        val remote = net.server.addRide(net.email, startedAt = "2026-01-02T10:00:00.000Z", duration = 3, fit = fit)
        net.server.addRide(net.email, startedAt = "2026-01-03T10:00:00.000Z", duration = 60, fit = fit)
        val localStart = Instant.parse("2026-01-03T10:00:00.400Z").toEpochMilli()
        // This local ride starts 400 ms after the second server ride and is treated as the same
        // ride, so the restore skips it.
        dao.insertRide(RideEntity(id = "local", startedAtEpochMs = localStart, endedAtEpochMs = localStart + 60_000, uploadStatus = "uploaded"))

        assertEquals(RideHistoryRestorer.Result(restored = 1, backfilled = 0), RideHistoryRestorer(dao = dao, api = ApiRideHistoryApi(net.api)).restore())
        assertEquals(setOf(remote, "local"), dao.observeCompletedRides().first().map { it.id }.toSet())
        val ride = dao.getRide(remote)!!
        assertEquals(listOf(start + 3_000, 3, "uploaded"), listOf(ride.endedAtEpochMs, ride.durationSeconds, ride.uploadStatus))
        assertEquals(listOf(1 to 151, 2 to 152, 3 to 153), dao.getDataPointsSorted(remote).map { it.elapsedSeconds to it.power })
        // The second point is 2 s after the start, which gives start + 2 000 ms.
        assertEquals(start + 2_000, dao.getDataPointsSorted(remote)[1].timestampEpochMs)
    }
}
