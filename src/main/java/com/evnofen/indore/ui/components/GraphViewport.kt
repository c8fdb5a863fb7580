package com.evnofen.indore.ui.components

import kotlin.math.ceil

/**
 * View-box math for the workout graph.
 *
 * `viewBoxX`        — the leftmost second currently visible
 * `viewBoxSeconds`  — the window width in seconds
 */
data class GraphViewport(
    val viewBoxX: Double,
    val viewBoxSeconds: Double,
) {
    /**
     * Not clamped: seconds before viewBoxX give negative x. With viewBoxX 0 and a 3600 s window,
     * second 1800 on 1000px gives 500.
     */
    fun projectX(second: Double, canvasWidthPx: Float): Float =
        ((second - viewBoxX) / viewBoxSeconds * canvasWidthPx).toFloat()

    /**
     * Values outside `[0, Y_CEILING_PCT]` clamp to y = heightPx or y = 0 via
     * [coerceIn] on the percentage.
     */
    fun projectY(pct: Double, canvasHeightPx: Float): Float {
        // 165% maps to y = 0 (top) and 82.5% to half the height.
        val yFrac = (pct / Y_CEILING_PCT).coerceIn(0.0, 1.0)
        return (canvasHeightPx * (1f - yFrac)).toFloat()
    }

    /** Axis-label candidates inside the current viewport, snapped to 10-min grid. */
    fun labelSeconds(): List<Int> {
        // The first multiple of 600 at or after max(viewBoxX, 0), so negative seconds get no
        // label. With viewBoxX -1800 and a 3600 s window: 0, 600, 1200, 1800.
        val firstLabel = ceil(
            viewBoxX.coerceAtLeast(0.0) / LABEL_INTERVAL_SECONDS
        ) * LABEL_INTERVAL_SECONDS
        val end = viewBoxX + viewBoxSeconds
        val out = mutableListOf<Int>()
        var s = firstLabel
        while (s <= end) {
            out.add(s.toInt())
            s += LABEL_INTERVAL_SECONDS
        }
        return out
    }

    companion object {
        const val BASE_WINDOW_SECONDS: Double = 3600.0
        const val FTP_LINE_PCT: Double = 100.0
        const val Y_CEILING_PCT: Double = 165.0
        private const val LABEL_INTERVAL_SECONDS: Double = 600.0      // 10-min ticks

        fun hrToGraphPct(bpm: Int, fthr: Int?): Double =
            if (fthr != null && fthr > 0) bpm.toDouble() / fthr * 100.0
            else {
                // Without a usable FTHR, 60–200 bpm maps linearly onto 0–165%; 130 bpm gives 82.5.
                val clamped = bpm.coerceIn(HR_FALLBACK_LOW, HR_FALLBACK_HIGH)
                Y_CEILING_PCT * ((clamped - HR_FALLBACK_LOW).toDouble() /
                    (HR_FALLBACK_HIGH - HR_FALLBACK_LOW))
            }

        private const val HR_FALLBACK_LOW: Int = 60
        private const val HR_FALLBACK_HIGH: Int = 200

        /**
         * With a planned total, the viewport spans from 0 to the larger of the
         * plan and the elapsed time. Without one, it is a fixed
         * [BASE_WINDOW_SECONDS] window centred on the elapsed time.
         */
        fun forFrame(elapsedSeconds: Double, totalPlannedSeconds: Double): GraphViewport =
            if (totalPlannedSeconds > 0)
                /**
                 * The 1-second floor keeps projectX from dividing by zero.
                 */
                GraphViewport(
                    viewBoxX = 0.0,
                    viewBoxSeconds = maxOf(totalPlannedSeconds, elapsedSeconds).coerceAtLeast(1.0)
                )
            else
                GraphViewport(
                    viewBoxX = elapsedSeconds - 1_800.0,
                    viewBoxSeconds = BASE_WINDOW_SECONDS
                )
    }
}
