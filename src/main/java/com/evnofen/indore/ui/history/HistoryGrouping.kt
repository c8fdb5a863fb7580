/*
 * Turns a flat list of rides into history-view data: a rollup over the seven local days ending
 * today, plus ISO weeks that hold days, which in turn hold rides. Each ride's start time becomes a
 * local date in the given zone, both for the seven-day filter and for week bucketing.
 * Insertion-ordered maps keep weeks and days in the order their first ride appears in the input,
 * so the input order decides the display order. Rollups are getters that recompute their sums on
 * every read.
 */
package com.evnofen.indore.ui.history

import com.evnofen.indore.core.data.RideEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields

/**
 * Groups rides for the history view:
 *  - last-7-days rollup card
 *  - weeks → days → individual rides (multi-ride shows day rollup)
 */
object HistoryGrouping {

    data class Rollup(val rideCount: Int, val timeSeconds: Int, val energyKj: Int, val tss: Int)

    /** Days keep the order in which their rides first appear. */
    data class DayGroup(val date: LocalDate, val rides: List<RideEntity>) {
        val footer: Rollup get() = rollup(rides)
        val isMultiRide: Boolean get() = rides.size > 1
    }

    /** Weeks keep the order in which their rides first appear. */
    data class WeekGroup(
        val isoWeek: Int,
        val weekBasedYear: Int,
        val isCurrentWeek: Boolean,
        val days: List<DayGroup>,
    ) {
        val header: Rollup get() = rollup(days.flatMap { it.rides })
        val headerLabel: String get() = "W$isoWeek"
    }

    data class Grouped(
        val past7Days: Rollup,
        val weeks: List<WeekGroup>,
        val totalSeconds: Long,
    ) {
        val isEmpty: Boolean get() = weeks.isEmpty()
    }

    /**
     * Today and the current week come only from nowEpochMs and zone, never from a clock read here.
     */
    fun group(rides: List<RideEntity>, nowEpochMs: Long, zone: ZoneId = ZoneId.systemDefault()): Grouped {
        // A week number alone repeats every year, so the key also holds the week-based year; a
        // late-December date can fall in week 1 of the next week-based year.
        data class WeekKey(val week: Int, val year: Int)

        val weekFields = WeekFields.ISO
        val weekOfYearField = weekFields.weekOfWeekBasedYear()
        val weekYearField = weekFields.weekBasedYear()

        val today = Instant.ofEpochMilli(nowEpochMs).atZone(zone).toLocalDate()
        // For example, if today is a Friday, the window runs from the previous Saturday through
        // Friday, seven dates.
        val last7Start = today.minusDays(6) // inclusive: today + previous 6
        val currentWeek = today.get(weekOfYearField)
        val currentWeekYear = today.get(weekYearField)

        val past7 = rides.filter {
            val d = dateOf(it, zone)
            // Both ends are inclusive; rides dated after today fail the isAfter check and are left
            // out of the rollup.
            !d.isBefore(last7Start) && !d.isAfter(today)
        }

        val byWeek = LinkedHashMap<WeekKey, LinkedHashMap<LocalDate, MutableList<RideEntity>>>()
        for (ride in rides) {
            val d = dateOf(ride, zone)
            val wk = WeekKey(d.get(weekOfYearField), d.get(weekYearField))
            val byDay = byWeek.getOrPut(wk) { LinkedHashMap() }
            byDay.getOrPut(d) { mutableListOf() }.add(ride)
        }

        val weeks = byWeek.map { (wk, days) ->
            val dayGroups = days.map { DayGroup(it.key, it.value) }
            WeekGroup(
                isoWeek = wk.week,
                weekBasedYear = wk.year,
                isCurrentWeek = wk.week == currentWeek && wk.year == currentWeekYear,
                days = dayGroups,
            )
        }

        return Grouped(
            past7Days = rollup(past7),
            weeks = weeks,
            totalSeconds = rides.sumOf { it.durationSeconds.toLong() },
        )
    }

    /**
     * A null kilojoules or tss counts as zero, yet the ride still adds to rideCount; an empty list
     * yields all zeros.
     */
    fun rollup(rides: List<RideEntity>): Rollup = Rollup(
        rideCount = rides.size,
        timeSeconds = rides.sumOf { it.durationSeconds },
        energyKj = rides.sumOf { it.kilojoules ?: 0 },
        tss = rides.sumOf { it.tss ?: 0 },
    )

    /**
     * This uses the same zone conversion as today, so a ride starting just after local midnight
     * lands on the new day.
     */
    private fun dateOf(ride: RideEntity, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(ride.startedAtEpochMs).atZone(zone).toLocalDate()
}
