/*
 * Turns second counts and epoch milliseconds into display text for durations, clocks, times of
 * day, dates and hour totals. The duration and clock formatters clamp negative seconds to zero. A
 * shared helper zero-pads values to two digits, and fixed locales keep month names and decimals
 * independent of the device language.
 */
package com.evnofen.indore.ui.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Formatting {

    private val DATE_MEDIUM: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)

    /** "45M", "1H 05M" — compact duration. */
    fun durationCompact(totalSeconds: Int): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        // Example: 3900 seconds gives h=1 and m=5, so "1H 05M". Below an hour minutes stay
        // unpadded, so 300 gives "5M".
        return if (h > 0) "${h}H ${pad2(m)}M" else "${m}M"
    }

    /** "M:SS" or "H:MM:SS" — clock. */
    fun clock(totalSeconds: Int): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Example: 3725 seconds gives "1:02:05".
        return if (h > 0) "$h:${pad2(m)}:${pad2(sec)}" else "$m:${pad2(sec)}"
    }

    /** "06:00" — time of day. */
    fun timeOfDay(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val z = Instant.ofEpochMilli(epochMs).atZone(zone)
        return "${pad2(z.hour)}:${pad2(z.minute)}"
    }

    /** "May 15, 2026 at 06:00" — ride card date. */
    fun rideCardDate(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val z = Instant.ofEpochMilli(epochMs).atZone(zone)
        // The formatter takes the same zone, so the date agrees with the hour and minute read from
        // z.
        val datePart = DATE_MEDIUM
            .withZone(zone).format(Instant.ofEpochMilli(epochMs))
        val h = pad2(z.hour)
        val m = pad2(z.minute)
        return "$datePart at $h:$m"
    }

    /** "42.0 hours ridden". */
    fun hoursRidden(totalSeconds: Long): String {
        val hours = totalSeconds / 3600.0
        return oneDecimal(hours) + " hours ridden"
    }

    fun oneDecimal(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

    private fun pad2(v: Int): String = if (v < 10) "0$v" else v.toString()
}
