/*
 * Maps ride readings to colours. Power and heart-rate percentages go through the model's zone
 * lookups to their hex colours, the current zone gives a background tint, and the gap between
 * actual and target power picks a green, amber or far drift colour.
 */
package com.evnofen.indore.ui.components

import androidx.compose.ui.graphics.Color
import com.evnofen.indore.core.model.HRZone
import com.evnofen.indore.core.model.RideZone
import com.evnofen.indore.ui.common.hexColor
import com.evnofen.indore.ui.theme.indoreDestructive
import com.evnofen.indore.ui.theme.indorePlum
import com.evnofen.indore.ui.theme.indoreSuccess
import kotlin.math.abs

/** Zone and drift colours for the ride screen, its graph and the summary. */
object ZonePalette {
    /** HR band tint when no FTHR is known, so no zone can be named. */
    val hrNeutralBand: Color = Color(0xFF9CA3AF)

    /** The live heart-rate trace on the graph. */
    val hrTrace: Color = Color(0xFFEF4444)

    /** Power far off target; also the stop button's fill. */
    val driftFar: Color = indoreDestructive

    /** A zone's "#RRGGBB" colour. */
    fun parseHex(hex: String): Color = hexColor(hex)

    /** Colour of the power zone holding [pct] percent of FTP. */
    fun powerZoneColor(pct: Double): Color = parseHex(RideZone.forPct(pct).colorHex)

    /** Colour of the heart-rate zone holding [pct] percent of FTHR. */
    fun hrZoneColor(pct: Double): Color = parseHex(HRZone.forPct(pct).colorHex)

    /** Background tint for the current zone; none without one. */
    fun sceneTint(zone: RideZone?): Color = zone?.let { parseHex(it.colorHex) } ?: Color.Transparent

    /**
     * How far power is from target: within 5% reads green, within 15% amber, further [driftFar].
     * Without a reading or a target the bolt stays plum.
     */
    fun driftColor(current: Int?, target: Int?): Color {
        // A zero target would divide by zero and a negative one has no meaning, so both are
        // treated like having no target.
        if (current == null || target == null || target <= 0) return indorePlum
        // The gap is relative to target. Against 250 W, 260 W gives 10 / 250 = 0.04 (green), 280 W
        // gives 0.12 (amber) and 300 W gives 0.2 (driftFar).
        val off = abs(current - target).toDouble() / target
        return when {
            off <= 0.05 -> indoreSuccess
            off <= 0.15 -> Color(0xFFEAB308)
            else -> driftFar
        }
    }
}
