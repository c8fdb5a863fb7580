package com.evnofen.indore.core.model

/**
 * Heart-rate zones, each a percent band of FTHR that converts to an absolute
 * BPM band.
 */
enum class HRZone(
    val zone: Int,
    val zoneName: String,
    val minPct: Double,
    val maxPct: Double,
    val colorHex: String,
) {
    Z1(1, "Active Recovery", 0.0, 68.0, "#6B7280"),
    Z2(2, "Endurance", 69.0, 83.0, "#22C55E"),
    Z3(3, "Tempo", 84.0, 94.0, "#EAB308"),
    Z4(4, "Threshold", 95.0, 105.0, "#F97316"),
    Z5(5, "VO2max", 106.0, 130.0, "#EF4444");

    /** Absolute BPM band for the given FTHR. Z5's top is uncapped. */
    fun bpmRange(fthr: Int): HRBand {
        // Example: FTHR 160 in Z2 gives a low of round(110.4) = 110 and a high of round(132.8) =
        // 133.
        val low = Math.round(fthr * (minPct / 100.0)).toInt()
        val high = if (this == Z5) null else Math.round(fthr * (maxPct / 100.0)).toInt()
        return HRBand(low, high)
    }

    /** Midpoint percent of the power zone with the same number. */
    val nominalPowerPct: Double get() = RideZone.fromNumber(zone).midpointPct

    companion object {
        /**
         * Each cut-off equals the next zone's minPct, so values in a gap such as 68.5 go to the
         * lower zone.
         */
        fun forPct(pct: Double): HRZone = when {
            pct < 69.0 -> Z1
            pct < 84.0 -> Z2
            pct < 95.0 -> Z3
            pct < 106.0 -> Z4
            else -> Z5
        }

        /** Out-of-range numbers clamp to Z1 or Z5. */
        fun fromNumber(zone: Int): HRZone = entries[(zone - 1).coerceIn(0, entries.size - 1)]
    }
}
