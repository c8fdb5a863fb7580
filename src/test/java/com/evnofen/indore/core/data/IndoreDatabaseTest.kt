/*
 * Exercises the Room database through its two DAOs, built on a file instead of in memory. The ride
 * test finishes one ride with updateRide and leaves a second one open. It then checks which
 * queries see each ride: history, the orphan search, sorted points, the upload queue and deletion.
 * The workout test checks that upsert replaces rows by id, and that delete and clear empty what
 * observeAll emits.
 */
package com.evnofen.indore.core.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database as AppGraph builds it, through the DAOs the jobs use. */
@RunWith(RobolectricTestRunner::class)
class IndoreDatabaseTest {
    /**
     * Built with the app's file name rather than in memory, and closed after each test.
     */
    private val db = Room.databaseBuilder(
        ApplicationProvider.getApplicationContext(), IndoreDatabase::class.java, "indore.db",
    ).build()

    @After
    fun close() = db.close()

    @Test
    fun ridesAndPointsServeHistoryOrphansUploadsAndDelete() = runBlocking {
        val rides = db.rideDao()
        rides.insertRide(RideEntity(id = "done", startedAtEpochMs = 1_000, uploadStatus = "pending"))
        rides.updateRide(RideEntity(id = "done", startedAtEpochMs = 1_000, endedAtEpochMs = 61_000, durationSeconds = 60, uploadStatus = "pending"))
        rides.insertRide(RideEntity(id = "open", startedAtEpochMs = 2_000))
        rides.insertDataPoint(RideDataPointEntity(rideId = "done", elapsedSeconds = 2, timestampEpochMs = 3_000, power = 200))
        rides.insertDataPoint(RideDataPointEntity(rideId = "done", elapsedSeconds = 1, timestampEpochMs = 2_000, power = 190))

        assertEquals(listOf("done"), rides.observeCompletedRides().first().map { it.id })
        // Only the open ride counts as an orphan. With a cutoff of 2 000, its start of 2 000 is
        // not before the cutoff, so the next line expects an empty list.
        assertEquals(listOf("open"), rides.getOrphanedRides(cutoffEpochMs = 5_000).map { it.id })
        assertEquals(emptyList<RideEntity>(), rides.getOrphanedRides(cutoffEpochMs = 2_000))
        // The points were inserted as 2 and then 1, and the query returns them ordered by elapsed
        // seconds.
        assertEquals(listOf(1, 2), rides.getDataPointsSorted("done").map { it.elapsedSeconds })
        assertEquals(listOf("done"), rides.getPendingUploads().map { it.id })
        rides.setUploadStatus(id = "done", status = "uploaded")
        assertEquals(emptyList<RideEntity>(), rides.getPendingUploads())

        rides.deleteRide("done")
        assertNull(rides.getRide("done"))
        // Deleting the ride leaves no points behind for it either.
        assertEquals(0, rides.countDataPoints("done"))
    }

    @Test
    fun workoutsUpsertObserveGetDeleteClear() = runBlocking {
        val workouts = db.workoutDao()
        workouts.upsertAll(listOf(WorkoutEntity(id = "a", name = "A", intervalsJson = "[]"), WorkoutEntity(id = "b", name = "B", intervalsJson = "[]")))
        // This has the same id "a", so the second upsert replaces the first row and its name and
        // duration win.
        workouts.upsertAll(listOf(WorkoutEntity(id = "a", name = "A2", intervalsJson = "[]", totalDuration = 600)))

        assertEquals(setOf("A2", "B"), workouts.observeAll().first().map { it.name }.toSet())
        assertEquals(600, workouts.get("a")?.totalDuration)
        workouts.delete("a")
        assertNull(workouts.get("a"))
        workouts.clear()
        assertEquals(emptyList<WorkoutEntity>(), workouts.observeAll().first())
    }
}
