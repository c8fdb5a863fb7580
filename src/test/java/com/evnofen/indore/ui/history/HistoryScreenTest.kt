/*
 * Renders HistoryScreen over an in-memory Room database holding two finished rides. It checks that
 * both appear as cards and that tapping one reports its id through onOpenDetail. nowMs is fixed so
 * the screen's notion of now matches the stored rides.
 */
package com.evnofen.indore.ui.history

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.room.Room
import com.evnofen.indore.ComponentActivityHost
import com.evnofen.indore.core.data.IndoreDatabase
import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.ui.common.Formatting
import com.evnofen.indore.ui.theme.IndoreTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    /** createComposeRule hosts its content in ComponentActivity, which the app manifest doesn't declare. */
    @get:Rule(order = 0)
    val host = ComponentActivityHost()

    /**
     * Order 1 puts this rule inside the host rule, so the host is in place before the compose rule
     * launches its activity.
     */
    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Room rejects queries on the main thread unless allowMainThreadQueries is set. Here the setup
     * inserts and the composition's queries both run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), IndoreDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun listsStoredRidesAndOpensTheTappedOne() {
        val now = 1_778_846_400_000L // 2026-05-15T12:00Z
        // The rides start three days and one day before now, at 86,400,000 ms per day, each with
        // an end time and duration set.
        val first = now - 3 * 86_400_000L
        val second = now - 86_400_000L
        runBlocking {
            db.rideDao().insertRide(RideEntity(id = "r1", startedAtEpochMs = first, endedAtEpochMs = first + 2_700_000, durationSeconds = 2700))
            db.rideDao().insertRide(RideEntity(id = "r2", startedAtEpochMs = second, endedAtEpochMs = second + 3_600_000, durationSeconds = 3600))
        }
        var opened: String? = null
        compose.setContent {
            IndoreTheme {
                HistoryScreen(
                    ridesFlow = db.rideDao().observeCompletedRides(),
                    onRestore = {},
                    onOpenDetail = { opened = it },
                    onDelete = {},
                    nowMs = now,
                )
            }
        }
        val firstDate = Formatting.rideCardDate(first)
        // The list fills from the Room flow asynchronously, so the test waits for the first card's
        // text before asserting anything.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(firstDate).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(Formatting.rideCardDate(second)).assertExists()

        // The card is scrolled into view before the tap, and onOpenDetail must then have received
        // "r1".
        compose.onNodeWithText(firstDate).performScrollTo().performClick()
        assertEquals("r1", opened)
    }
}
