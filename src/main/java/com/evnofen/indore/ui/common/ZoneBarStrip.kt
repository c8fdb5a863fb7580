/*
 * Draws workout intervals as a row of bars, each as wide as its share of total duration and as
 * tall as its peak percent-of-FTP, colored by the zone of its starting power. SessionPreview
 * frames the strip in a padded, clipped grey box. Zone colors come from RideZone hex strings
 * parsed by hexColor.
 */
package com.evnofen.indore.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evnofen.indore.core.model.RideZone
import com.evnofen.indore.core.wire.WorkoutIntervalDto

import kotlin.math.max

@Composable
fun ZoneBarStrip(
    intervals: List<WorkoutIntervalDto>,
    modifier: Modifier = Modifier,
    height: Dp = 58.dp
) {
    // Per-interval relative duration (0 → 60s stub) so unstamped steps still appear.
    val durations = intervals.map { if (it.durationSeconds > 0) it.durationSeconds.toDouble() else 60.0 }
    val total = durations.sum().coerceAtLeast(1.0)

    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        if (intervals.isEmpty()) return@Canvas
        val w = size.width
        val h = size.height
        var x = 0f
        intervals.forEachIndexed { idx, iv ->
            val bw = (durations[idx] / total * w).toFloat().coerceAtLeast(1f)
            // Uses the larger of start and end power; an end of zero or below falls back to the
            // start.
            val p = max(iv.powerStartPct, iv.powerEndPct.takeIf { it > 0 } ?: iv.powerStartPct)
            // 165% fills the full height, e.g. 82.5% at h=58 gives 29; bars stay at least 2px
            // tall.
            val barH = (p.coerceIn(0.0, 165.0) / 165.0 * h).toFloat().coerceIn(2f, h)
            // Drawing 1px narrower than the step leaves a gap between neighbouring bars.
            drawRect(
                color = zoneColor(iv.powerStartPct),
                topLeft = Offset(x, h - barH),
                size = Size((bw - 1f).coerceAtLeast(1f), barH)
            )
            x += bw
        }
    }
}

/** Card-framed zone-bar preview. */
@Composable
fun SessionPreview(
    intervals: List<WorkoutIntervalDto>,
    modifier: Modifier = Modifier,
    height: Dp = 58.dp
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(Color(0xFFEFF1F4))
            .padding(6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        ZoneBarStrip(intervals = intervals, height = height)
    }
}

/** Zone band color for a bar from percent-of-FTP. */
fun zoneColor(powerPct: Double): Color = hexColor(RideZone.forPct(powerPct).colorHex)

/**
 * Expects six hex digits after an optional '#'; shorter input throws, and alpha is always opaque.
 */
fun hexColor(hex: String): Color {
    val s = hex.removePrefix("#")
    val r = s.substring(0, 2).toInt(16)
    val g = s.substring(2, 4).toInt(16)
    val b = s.substring(4, 6).toInt(16)
    return Color(r, g, b)
}

/** Packed ARGB color for a zone band. */
fun zoneColorArgb(powerPct: Double): Int = zoneColor(powerPct).toArgb()
