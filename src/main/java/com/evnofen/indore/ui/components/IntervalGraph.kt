package com.evnofen.indore.ui.components

import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * **IntervalGraph** — the Compose `Canvas` renderer for the interval graph.
 *
 * This is pure drawing: every x/y position comes from [GraphViewport], every bar colour from
 * [ZonePalette], every sample from [IntervalGraphData].
 *
 * Layering (back → front): FTP 100% reference line, then either the HR zone band (HR mode) or the
 * power interval bars (zone-coloured, with the active kJ-target block pulsing amber), the two thin
 * sparklines (power = white, HR = HR trace colour), and a playhead at the cursor. The kJ flash is
 * an alpha pulse driven by one infinite transition.
 */
@Composable
fun IntervalGraph(data: IntervalGraphData, modifier: Modifier = Modifier) {
    // One infinite phase in 0..1 driving the kJ-target flash; sin(phase * PI) gives a smooth pulse.
    val transition = rememberInfiniteTransition(label = "kj")
    val pulse by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1200), RepeatMode.Restart),
        label = "kj-phase",
    )

    Canvas(modifier = modifier) {
        // A non-session passes 0 planned seconds.
        val viewport = GraphViewport.forFrame(
            elapsedSeconds = data.elapsedSeconds,
            totalPlannedSeconds = if (data.isSession) data.displayIntervals.sumOf { it.durationSeconds }.toDouble() else 0.0,
        )

        // --- FTP 100% reference line (thin, faint) -----------------------------------------
        drawFtpLine(viewport)

        // --- HR zone band in HR mode, power bars otherwise -----------------------------------
        if (data.isHrMode) {
            // In HR mode the band replaces the power bars, so the kJ flash only appears in power
            // mode.
            drawHrBand(viewport, data)
        } else {
            // Power interval bars (zone-coloured, flat or sampled ramp), pulsing active KJ.
            drawBars(viewport, data, pulse)
        }

        // --- Sparklines: thin lines for actual power / actual HR ---------------------------
        drawSparklines(viewport, data)

        // --- Playhead at the cursor --------------------------------------------------------
        drawPlayhead(viewport, data.elapsedSeconds)
    }
}

private fun DrawScope.drawFtpLine(vp: GraphViewport) {
    val ftpY = vp.projectY(GraphViewport.FTP_LINE_PCT, size.height)
    drawLine(
        color = Color.White.copy(alpha = 0.5f),
        start = Offset(0f, ftpY), end = Offset(size.width, ftpY),
        strokeWidth = 0.5f * density,
    )
}

/**
 * Zone-coloured power bars. Session-absolute x-extents come from [GraphViewport.projectX] using
 * the block's planned start (prefix sum implied by ordering); a flat block paints a constant-zone
 * slab, a ramp block is split into vertical sub-bars so its slope is legible. The active kJ-target
 * block additionally gets a pulsing overlay from its start up to the cursor.
 */
private fun DrawScope.drawBars(vp: GraphViewport, data: IntervalGraphData, pulse: Float) {
    val w = size.width
    var blockStart = 0.0
    data.displayIntervals.forEachIndexed { index, interval ->
        val dur = interval.durationSeconds.toDouble()
        val x0 = vp.projectX(blockStart, w)
        val x1 = vp.projectX(blockStart + dur, w)
        // Only draw non-empty blocks that intersect the viewport.
        if (x1 >= 0f && x0 <= w && dur > 0.0) {
            val startPct = interval.powerStartPct
            val endPct = interval.powerEndPct
            if (startPct == endPct) {
                drawBarSlice(vp, x0, x1, startPct)
            } else {
                // Ramp: split into sub-bars so colour tracks the slope.
                val slices = 24
                for (s in 0 until slices) {
                    val frac0 = s.toDouble() / slices
                    val frac1 = (s + 1).toDouble() / slices
                    val sx0 = vp.projectX(blockStart + dur * frac0, w)
                    val sx1 = vp.projectX(blockStart + dur * frac1, w)
                    // Each slice takes the ramp value at its midpoint. For a 50→100% ramp cut into
                    // 24 slices, slice 0 uses 50 + 50 × (1/48) ≈ 51.04%.
                    val pct = startPct + (endPct - startPct) * (frac0 + frac1) / 2.0
                    drawBarSlice(vp, sx0, sx1, pct)
                }
            }
        }
        // Active kJ-target flash — only for the block at the active index; if it isn't set, no
        // block flashes. The overlay runs from the block start to the cursor with a
        // sin(pulse)-modulated alpha.
        val activeIndex = data.activeKjIntervalIndex
        // The overlay is drawn after the block's own bars, so it sits on top. If the cursor is
        // still before the block start, drawBarSlice gets right <= left and draws nothing.
        if (activeIndex != null && index == activeIndex) {
            val sx0 = vp.projectX(blockStart, w)
            val sx1 = vp.projectX(data.elapsedSeconds, w)
            // pulse runs 0..1, so sin(pulse * PI) is 0 at both ends and peaks at 0.5. That lets
            // the Restart wrap happen without a visible jump. For example, pulse 0.25 gives
            // sin(π/4) ≈ 0.707, so alpha ≈ 0.47; at 0.5 alpha is 0.66.
            val pulseAlpha = abs(sin(pulse * PI).toFloat()) * 0.66f
            drawBarSlice(
                vp, sx0, sx1,
                pct = 90.0,
                explicit = Color(0xFFEAB308),
                alphaMul = pulseAlpha,
            )
        }
        // This advances for every block, including empty or off-screen ones, so later blocks keep
        // their session-absolute start. It must stay after the flash, which reads this block's
        // start.
        blockStart += dur
    }
}

private fun DrawScope.drawBarSlice(
    vp: GraphViewport,
    x0: Float,
    x1: Float,
    pct: Double,
    explicit: Color? = null,
    alphaMul: Float = 1f,
) {
    val w = size.width
    val h = size.height
    val left = x0.coerceIn(0f, w)
    val right = x1.coerceIn(0f, w)
    // Clamping to the canvas can collapse a slice to zero width when it is fully off-screen or
    // reversed; such slices are skipped.
    if (right <= left) return
    val top = vp.projectY(pct, h)
    // This sets the alpha to alphaMul, replacing whatever alpha the palette or explicit colour
    // carried.
    val color = (explicit ?: ZonePalette.powerZoneColor(pct)).copy(alpha = alphaMul)
    drawRect(
        color = color,
        topLeft = Offset(left, top),
        size = Size(right - left, h - top),
    )
}

/**
 * HR zone band: bounded by hrBandLowBpm..hrBandHighBpm (graph-space via
 * [GraphViewport.hrToGraphPct]), tinted by the zone's colour. Nothing is drawn without a low
 * bound. Past HR samples are not drawn here — they belong to the [drawSparklines] trace.
 */
private fun DrawScope.drawHrBand(vp: GraphViewport, data: IntervalGraphData) {
    val w = size.width
    val h = size.height
    // Without a low bound the band is not drawn at all.
    val hrLow = data.hrBandLowBpm?.let { GraphViewport.hrToGraphPct(it, data.fthr) } ?: return
    // A missing high bound falls back to 165 in graph-space, not bpm.
    val hrHigh = data.hrBandHighBpm?.let { GraphViewport.hrToGraphPct(it, data.fthr) } ?: GraphViewport.Y_CEILING_PCT
    val topY = vp.projectY(hrHigh, h)
    val bottomY = vp.projectY(hrLow, h)
    // Use the per-FTHR zone colour when an FTHR is known, else the neutral band tint.
    val zoneColor = if (data.fthr != null && data.fthr > 0) {
        // The band is coloured by the zone at its midpoint in graph-space.
        ZonePalette.hrZoneColor((hrLow + hrHigh) / 2)
    } else ZonePalette.hrNeutralBand
    drawRect(
        color = zoneColor.copy(alpha = 0.18f),
        topLeft = Offset(0f, topY),
        size = Size(w, bottomY - topY),
    )
    // Hard edges at top + bottom keep the band readable when the zone is narrow.
    drawLine(zoneColor.copy(alpha = 0.60f), Offset(0f, topY), Offset(w, topY), strokeWidth = 1f * density)
    drawLine(zoneColor.copy(alpha = 0.60f), Offset(0f, bottomY), Offset(w, bottomY), strokeWidth = 1f * density)
}

/** Two thin lines: power (relative to FTP) in white, HR (graph-space) in the HR trace colour. */
private fun DrawScope.drawSparklines(vp: GraphViewport, data: IntervalGraphData) {
    val ftp = data.ftp
    if (ftp != null && ftp > 0) {
        // Watts become percent of FTP, so 250 W at FTP 200 gives 125.0. Null samples stay null so
        // the trace breaks there. The whole power trace is skipped when FTP is null or not
        // positive, which avoids dividing by zero.
        val powerPcts = data.powerSamples.map { p -> p?.toDouble()?.let { it / ftp * 100.0 } }
        drawTrace(vp, powerPcts, Color.White)
    }
    // The HR trace is drawn whether or not an FTHR is known.
    val hrPcts = data.hrSamples.map { hr -> hr?.let { GraphViewport.hrToGraphPct(it, data.fthr) } }
    drawTrace(vp, hrPcts, ZonePalette.hrTrace)
}

/**
 * Draws one signal as a connected polyline, breaking the line when a sample is null. Samples are
 * indexed 0..n-1 by elapsed second, so position i maps to x via [GraphViewport.projectX].
 */
private fun DrawScope.drawTrace(vp: GraphViewport, pctSamples: List<Double?>, color: Color) {
    val w = size.width
    val h = size.height
    if (pctSamples.isEmpty()) return
    var path: Path? = null
    pctSamples.forEachIndexed { i, pct ->
        if (pct == null) {
            // A null sample ends the current segment. The `!!` is needed because a var captured by
            // the lambda cannot be smart-cast.
            if (path != null) {
                drawPath(path!!, color, style = Stroke(width = 1.5f * density))
                path = null
            }
        } else {
            val x = vp.projectX(i.toDouble(), w)
            val y = vp.projectY(pct, h)
            if (path == null) path = Path().apply { moveTo(x, y) } else path!!.lineTo(x, y)
        }
    }
    // This flushes the final segment when the samples do not end in null.
    if (path != null) drawPath(path!!, color, style = Stroke(width = 1.5f * density))
}

private fun DrawScope.drawPlayhead(vp: GraphViewport, elapsed: Double) {
    val w = size.width
    val h = size.height
    // The cursor is clamped so the playhead stays on-canvas. It starts at 10% of the height,
    // leaving the top clear.
    val cursorX = vp.projectX(elapsed, w).coerceIn(0f, w)
    drawLine(
        color = Color.White.copy(alpha = 0.85f),
        start = Offset(cursorX, h * 0.1f), end = Offset(cursorX, h),
        strokeWidth = 3f,
    )
}
