/*
 * Tests HistoryGrouping.group, which buckets rides by ISO week and by day in the given zone. It
 * also sums a rollup for the seven days before the supplied now and a total of all ride time.
 */
package com.evnofen.indore.ui.history

import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.ui.history.HistoryGrouping.Rollup
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryGroupingTest {
    /**
     * Builds a ride whose id is its start instant string; kilojoules and tss may be null.
     */
    private fun ride(at: String, seconds: Int, kj: Int?, tss: Int?) = RideEntity(
        id = at, startedAtEpochMs = Instant.parse(at).toEpochMilli(),
        durationSeconds = seconds, kilojoules = kj, tss = tss,
    )

    @Test
    fun groupsByIsoWeekAndDayAndTotalsThePastSevenDays() {
        val rides = listOf(
            ride("2026-05-15T08:00:00Z", 3600, 500, 50), // today (Friday, week 20)
            ride("2026-05-15T06:00:00Z", 1800, null, null),
            ride("2026-05-09T10:00:00Z", 2400, 300, 40), // today - 6: still in the past 7 days
            ride("2026-05-08T10:00:00Z", 1200, 100, 10), // today - 7: not
            ride("2025-12-29T10:00:00Z", 600, 50, 5), // ISO week 1 of 2026
        )
        val g = HistoryGrouping.group(rides, Instant.parse("2026-05-15T12:00:00Z").toEpochMilli(), ZoneOffset.UTC)

        // The three rides within six days of now give count 3, time 3600 + 1800 + 2400 = 7800,
        // energy 500 + 300 = 800 with the null skipped, and TSS 50 + 40 = 90.
        assertEquals(Rollup(rideCount = 3, timeSeconds = 7800, energyKj = 800, tss = 90), g.past7Days)
        // Weeks come newest first. The oldest ride belongs to week 1 of the next week-based year,
        // so weeks are keyed on ISO week plus week-based year rather than calendar year.
        assertEquals(listOf(20 to 2026, 19 to 2026, 1 to 2026), g.weeks.map { it.isoWeek to it.weekBasedYear })
        assertEquals(listOf(true, false, false), g.weeks.map { it.isCurrentWeek })
        // Both of today's rides fall on one day, so the current week has a single multi-ride day.
        // Its footer sums 3600 + 1800 = 5400 s, 500 kJ and 50 TSS, with nulls skipped.
        val today = g.weeks[0].days.single()
        assertTrue(today.isMultiRide)
        assertEquals(Rollup(2, 5400, 500, 50), today.footer)
        // The previous week's header covers the 2400 s and 1200 s rides: 3600 s, 300 + 100 = 400
        // kJ and 40 + 10 = 50 TSS.
        assertEquals(Rollup(2, 3600, 400, 50), g.weeks[1].header)
        // The total spans all five rides: 3600 + 1800 + 2400 + 1200 + 600 = 9600.
        assertEquals(9600L, g.totalSeconds)
    }

    @Test
    fun emptyListGroupsToNothing() {
        // With no rides the result is empty and every rollup is zero, whatever now is.
        val g = HistoryGrouping.group(emptyList(), 0L, ZoneOffset.UTC)
        assertTrue(g.isEmpty)
        assertEquals(Rollup(0, 0, 0, 0), g.past7Days)
        assertEquals(0L, g.totalSeconds)
    }
}
