/*
 * Tests RideRecorder against an in-memory database, with a wall clock the test moves by hand. One
 * test records a full ride, stops it, and checks the stored summary and its place in the upload
 * queue. The other leaves two rides unfinished and checks that a later recorder recovers the long
 * one and deletes the short one.
 */
package com.evnofen.indore.recording

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.core.data.IndoreDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideRecorderTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), IndoreDatabase::class.java).build()
    private val dao = db.rideDao()
    private var now = 1_000_000L

    @After
    fun close() = db.close()

    @Test
    fun stoppedRideIsFinishedWithStatsAndPendingUpload() = runBlocking {
        val recorder = RideRecorder(dao = dao, uploadManager = null, wallClock = { now })
        val id = recorder.startRecording(ftp = 250, fthr = 170, sessionId = "w1", sessionName = "Sweet spot")
        // Thirty seconds at 100 W, then thirty at 300 W: the average is 200 W and the max 300 W.
        // 200 W over 60 s is 12 kJ.
        for (s in 1..60) recorder.recordTick(elapsedSeconds = s, power = if (s <= 30) 100 else 300, cadence = 90, heartRate = 150, targetPower = 200)
        // Wall time moves 65 s while only 60 ticks were recorded, so the end time follows the
        // clock and the duration follows the ticks.
        now += 65_000
        recorder.stopRecording()

        val ride = dao.getRide(id)!!
        assertEquals(listOf(now, 60L, 200L, 300L, 223L, 1L, 12L), listOf(ride.endedAtEpochMs, ride.durationSeconds, ride.avgPower, ride.maxPower, ride.normalizedPower, ride.tss, ride.kilojoules).map { it?.toLong() })
        // The intensity factor is 223 / 250 = 0.892.
        assertEquals(listOf(0.892, 150, 90, "pending", "w1", "Sweet spot"), listOf(ride.intensityFactor, ride.avgHr, ride.avgCadence, ride.uploadStatus, ride.workoutId, ride.workoutName))
        assertEquals(listOf(id), dao.getPendingUploads().map { it.id })
    }

    @Test
    fun unfinishedRidesAreRecoveredOrDroppedWhenTooShort() = runBlocking {
        val crashed = RideRecorder(dao = dao, uploadManager = null, wallClock = { now })
        val long = crashed.startRecording(ftp = 250, fthr = null)
        for (s in 1..30) crashed.recordTick(elapsedSeconds = s, power = 200, cadence = 90, heartRate = null, targetPower = 200)
        val short = crashed.startRecording(ftp = 250, fthr = null)
        crashed.recordTick(elapsedSeconds = 1, power = 200, cadence = 90, heartRate = null, targetPower = 200)
        // Both rides are now past the orphan guard; the second startRecording left the first one
        // unfinished.
        now += RideRecorder.ORPHAN_GUARD_MS + 1

        assertEquals(listOf(long), RideRecorder(dao = dao, uploadManager = null, wallClock = { now }).recoverOrphanedRides())
        val ride = dao.getRide(long)!!
        // The recovered end is the start plus 30 s of points, and a steady 200 W for 30 s gives 6
        // kJ.
        assertEquals(listOf(ride.startedAtEpochMs + 30_000, 30L, 200L, 6L), listOf(ride.endedAtEpochMs, ride.durationSeconds, ride.normalizedPower, ride.kilojoules).map { it?.toLong() })
        assertEquals("pending", ride.uploadStatus)
        assertNull(dao.getRide(short))
    }
}
