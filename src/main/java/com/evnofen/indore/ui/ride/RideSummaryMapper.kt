package com.evnofen.indore.ui.ride

import com.evnofen.indore.core.data.RideDataPointEntity
import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.core.model.RideZone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pure derivation of the summary screen's data from the stored ride + its
 * samples. No Compose / Android-UI deps here.
 */
object RideSummaryMapper {

    fun build(
        ride: RideEntity,
        dataPoints: List<RideDataPointEntity>,
        isSummaryMode: Boolean,
        backendRideId: String? = null,
    ): RideSummaryData {
        // Formatted in the device's default time zone, so the same ride can show a different day
        // on another device.
        val startedDate = Date(ride.startedAtEpochMs)
        // Null samples are dropped for stats but kept as 0 in powerChart, so the chart stays
        // aligned in time.
        val powers = dataPoints.mapNotNull { it.power }
        // True when there is no positive power sample at all.
        val positivePowers = powers.filter { it > 0 }
        return RideSummaryData(
            weekday = fmt("EEEE", startedDate),
            monthDay = fmt("MMM d", startedDate),
            year = fmt("yyyy", startedDate),
            rideId = ride.id,
            isSummaryMode = isSummaryMode,
            totalTimeSeconds = ride.durationSeconds,
            timeOfDay = fmt("h:mm a", startedDate),
            aiDescription = ride.rideDescription,
            summaryGenerating = false,
            avgPower = ride.avgPower?.takeIf { it > 0 },
            np = ride.normalizedPower,
            maxPower = ride.maxPower?.takeIf { it > 0 },
            isPowerFree = positivePowers.isEmpty(),
            avgHr = ride.avgHr,
            cadence = ride.avgCadence,
            energyKj = ride.kilojoules,
            tss = ride.tss,
            intensityFactor = ride.intensityFactor,
            // No power zone breakdown for HR-mode rides.
            zones = if (ride.isHRMode == true) {
                emptyList()
            } else {
                timeInZone(
                    powers = positivePowers,
                    ftp = ride.cachedFtp,
                )
            },
            trainerName = ride.trainerName,
            powerChart = downsample(dataPoints.map { it.power ?: 0 }),
            wasSuggested = ride.isSuggested,
            backendRideId = backendRideId,
            // Each data point is one second of the ride.
            timeCadence = dataPoints.count { (it.cadence ?: 0) > 0 },
            timePower = positivePowers.size,
        )
    }

    private const val MAX_CHART_POINTS = 300

    /**
     * Picks one sample per bucket instead of averaging, so short peaks can be lost. With 900
     * samples the bucket size is 3.0 and indices 0, 3, …, 897 are kept.
     */
    private fun downsample(samples: List<Int>): List<Int> {
        if (samples.size <= MAX_CHART_POINTS) return samples
        val bucketSize = samples.size.toDouble() / MAX_CHART_POINTS
        return (0 until MAX_CHART_POINTS).map { i ->
            samples[(i * bucketSize).toInt()]
        }
    }

    /**
     * Counts power samples per FTP-based zone and returns one slice per zone
     * present, ordered by zone number. Percents sum to exactly 100 via
     * largest-remainder. Returns an empty list when FTP is missing or there
     * are no samples.
     */
    fun timeInZone(
        powers: List<Int>,
        ftp: Int?,
    ): List<ZoneSlice> {
        data class Row(val zone: RideZone, val time: Int, val exact: Double)

        // Zero or negative FTP returns no zones.
        if (ftp == null || ftp <= 0 || powers.isEmpty()) return emptyList()
        val counts = mutableMapOf<RideZone, Int>()
        powers.forEach { p ->
            val z = RideZone.forPct(p.toDouble() / ftp * 100.0)
            counts[z] = (counts[z] ?: 0) + 1
        }
        val total = counts.values.sum().takeIf { it > 0 } ?: return emptyList()
        val rows = counts.map { (zone, time) ->
            Row(zone, time, time.toDouble() * 100.0 / total)
        }
        // Largest-remainder percent → exactly 100.
        val floors = rows.map { it.exact.toInt() }
        // Example: three zones at 33.33 each floor to 99, so the zone with the largest remainder
        // gets the extra 1.
        var rem = 100 - floors.sum()
        val order = rows.indices.sortedByDescending { rows[it].exact - floors[it] }
        val adjusted = floors.toMutableList()
        var i = 0
        while (rem > 0 && order.isNotEmpty()) {
            adjusted[order[i % order.size]] += 1
            rem--; i++
        }
        // indexOf finds the right row because each zone appears in only one row.
        return rows.sortedBy { it.zone.zone }.map { row ->
            ZoneSlice(
                label = "Z${row.zone.zone}",
                name = row.zone.zoneName,
                timeSeconds = row.time,
                percent = adjusted[rows.indexOf(row)],
                colorHex = row.zone.colorHex,
            )
        }
    }

    /**
     * Locale.ROOT gives English day and month names on every device.
     */
    private fun fmt(pattern: String, date: Date): String =
        SimpleDateFormat(pattern, Locale.ROOT).format(date)
}
