package com.evnofen.indore.core.model

/**
 * Power zones referenced as percentage-of-FTP bands. The [zone] enum member is the zone
 * number; [wireString] is its string form.
 */
enum class RideZone(
    val zone: Int,
    val zoneName: String,
    val rangeMinPct: Double,
    val rangeMaxPct: Double,
    val colorHex: String,
) {
    Z1(1, "Active Recovery", 0.0, 55.0, "#6B7280"),
    Z2(2, "Endurance", 56.0, 75.0, "#22C55E"),
    Z3(3, "Tempo", 76.0, 90.0, "#EAB308"),
    Z4(4, "Threshold", 91.0, 105.0, "#F97316"),
    Z5(5, "VO2max", 106.0, 120.0, "#EF4444"),
    Z6(6, "Anaerobic", 121.0, 150.0, "#A855F7"),
    Z7(7, "Neuromuscular", 151.0, 200.0, "#6B7280");

    /**
     * For Z2 this gives (56 + 75) / 2 = 65.5.
     */
    val midpointPct: Double get() = (rangeMinPct + rangeMaxPct) / 2.0

    val wireString: String get() = "zone$zone"

    companion object {
        /**
         * Each bound is the next zone's rangeMinPct, so fractional values between bands, such as
         * 55.5, fall to the lower zone.
         */
        fun forPct(pct: Double): RideZone = when {
            pct < 56.0 -> Z1
            pct < 76.0 -> Z2
            pct < 91.0 -> Z3
            pct < 106.0 -> Z4
            pct < 121.0 -> Z5
            pct < 151.0 -> Z6
            else -> Z7  // 151 or higher, including values above 200, maps to Z7
        }

        /**
         * Maps a one-based zone number (matching [RideZone.zone]) to its enum member.
         * Values below [Z1] clamp to Z1; values above [Z7] clamp to Z7.
         */
        fun fromNumber(zone: Int): RideZone {
            // Shifts the one-based number to a zero-based index and clamps it, so 0 gives Z1 and 9
            // gives Z7.
            val idx = (zone - 1).coerceIn(0, entries.size - 1)
            return entries[idx]
        }
    }
}
