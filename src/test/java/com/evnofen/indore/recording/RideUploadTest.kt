/*
 * Follows a recorded ride through RideUploadManager and RideUploader to the StubServer. Stopped
 * while signed out, the ride stays pending. A failed upload marks it failed but keeps it among the
 * rides retried, and a successful retry marks it uploaded with the server's description.
 */
package com.evnofen.indore.recording

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.core.data.IndoreDatabase
import com.evnofen.indore.recording.fit.FitDecoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideUploadTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), IndoreDatabase::class.java).build()
    private val dao = db.rideDao()
    private val net = SignedIn()
    private val manager = RideUploadManager(dao = dao, client = RideUploader(net.api))

    @After
    fun close() {
        db.close()
        net.server.stop()
    }

    @Test
    fun loggedOutStaysPendingFailureIsRetriedSuccessMarksUploaded() = runBlocking {
        val recorder = RideRecorder(dao = dao, uploadManager = manager)
        val id = recorder.startRecording(ftp = 250, fthr = null)
        for (s in 1..3) recorder.recordTick(elapsedSeconds = s, power = 200 + s, cadence = 90, heartRate = 140, targetPower = 200)
        recorder.stopRecording()
        // Nobody is signed in yet, so stopping does not upload the ride.
        assertEquals("pending", dao.getRide(id)?.uploadStatus)

        net.login()
        net.server.failRideUploads = true
        assertEquals(0, manager.retryPendingUploads())
        assertEquals("failed", dao.getRide(id)?.uploadStatus)

        net.server.failRideUploads = false
        assertEquals(1, manager.retryPendingUploads())
        val ride = dao.getRide(id)!!
        assertEquals("uploaded", ride.uploadStatus)
        // The upload's form fields carry the local id, the duration and the max power as text, and
        // its FIT records hold the three powers.
        val sent = net.server.rides(net.email).single()
        assertEquals(sent.item.description, ride.rideDescription)
        assertEquals(listOf(id, "3", "203"), listOf(sent.fields["clientRideId"], sent.fields["duration"], sent.fields["maxPower"]))
        assertEquals(listOf(201, 202, 203), FitDecoder.decodeRecords(sent.fit).map { it.power })
        // Nothing is left to retry once the ride is uploaded.
        assertEquals(0, manager.retryPendingUploads())
    }
}
