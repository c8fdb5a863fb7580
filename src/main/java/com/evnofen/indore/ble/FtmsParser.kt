package com.evnofen.indore.ble

import com.evnofen.indore.core.model.TrainerData

/**
 * Pure parsing logic for FTMS (0x1826) characteristics.
 *
 * Every function takes a [ByteArray] and returns a parsed type or null.
 * No Android or BLE dependencies.
 */
object FtmsParser {

    /**
     * Parse Indoor Bike Data (0x2AD2).
     *
     * Walks the flag bits and skips optional fields using documented byte widths.
     * Returns a partial [TrainerData] if the payload is too short for all flagged
     * fields but has enough for the mandatory ones.
     */
    fun parseIndoorBikeData(bytes: ByteArray, timestampMillis: Long): TrainerData? {
        // Only the 16-bit flags field is required; a shorter payload has nothing to parse.
        if (bytes.size < 2) return null

        // Fields follow the flags in ascending bit order with no gaps. Each branch must therefore
        // run in this order and advance o by the field's width, even when the value is discarded.
        // Example: flags 0x0044 with bit 0 clear puts speed at 2, cadence at 4 and power at 6, for
        // 8 bytes in all.
        val flags = u16(bytes, 0)
        var o = 2

        var speed: Double? = null
        var cadence: Double? = null
        var resistance: Int? = null
        var power: Int? = null
        var heartRate: Int? = null

        // Bit 0: Instantaneous Speed — present when bit 0 == 0 (inverted logic)
        if (!has(flags, 0)) {
            // A cut-off payload returns whatever was read so far, and later fields stay null. With
            // only the 2 flag bytes and bit 0 clear, every field is null.
            if (!canRead(o, bytes, 2)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            // Speed is in 0.01 km/h units: raw 2500 gives 25.0.
            speed = u16(bytes, o) * 0.01
            o += 2
        }
        // Bit 1: Average Speed (2 bytes, skip)
        if (has(flags, 1)) {
            if (!canRead(o, bytes, 2)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            o += 2 // skip
        }
        // Bit 2: Instantaneous Cadence
        if (has(flags, 2)) {
            if (!canRead(o, bytes, 2)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            // Cadence is in 0.5 rpm units: raw 180 gives 90.0.
            cadence = u16(bytes, o) * 0.5
            o += 2
        }
        // Bit 3: Average Cadence (2 bytes, skip)
        if (has(flags, 3)) {
            if (!canRead(o, bytes, 2)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            o += 2 // skip
        }
        // Bit 4: Total Distance (3 bytes, skip)
        if (has(flags, 4)) {
            if (!canRead(o, bytes, 3)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            o += 3 // skip
        }
        // Bit 5: Resistance Level
        if (has(flags, 5)) {
            if (!canRead(o, bytes, 2)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            // Resistance and power are signed, so negative values pass through unchanged.
            resistance = s16(bytes, o)
            o += 2
        }
        // Bit 6: Instantaneous Power
        if (has(flags, 6)) {
            if (!canRead(o, bytes, 2)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            power = s16(bytes, o)
            o += 2
        }
        // Bit 7: Average Power (2 bytes, skip)
        if (has(flags, 7)) {
            if (!canRead(o, bytes, 2)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            o += 2 // skip
        }
        // Bit 8: Expended Energy (5 bytes, skip)
        if (has(flags, 8)) {
            // Expended energy is three fields (2 + 2 + 1 bytes), skipped here as one 5-byte block.
            if (!canRead(o, bytes, 5)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            o += 5 // skip
        }
        // Bit 9: Heart Rate
        if (has(flags, 9)) {
            if (!canRead(o, bytes, 1)) return partial(timestampMillis, speed, cadence, resistance, power, heartRate)
            val hr = u8(bytes, o)
            // 0 bpm means no reading, matching HeartRateParser. No field is read after this one,
            // so o is not advanced.
            heartRate = if (hr == 0) null else hr
        }

        return TrainerData(
            timestampMillis = timestampMillis,
            power = power,
            cadence = cadence,
            speed = speed,
            heartRate = heartRate,
            resistanceLevel = resistance,
        )
    }

    /**
     * Parse Control Point response (indication on 0x2AD9).
     *
     * Response format: [0x80][requestOpCode][resultCode].
     * Returns null if bytes are malformed or byte[0] != 0x80.
     */
    fun parseControlPointResponse(bytes: ByteArray): ControlPointResponse? {
        // The layout is the 0x80 response op code, the echoed request op code, then the result
        // code. Any trailing bytes are ignored.
        if (bytes.size < 3) return null
        if (u8(bytes, 0) != 0x80) return null
        return ControlPointResponse(
            requestOpcode = u8(bytes, 1),
            result = u8(bytes, 2),
        )
    }

    /**
     * Parse Supported Power Range (0x2AD8).
     * 6 bytes: minPower (s16 LE), maxPower (s16 LE), increment (u16 LE).
     */
    fun parseSupportedPowerRange(bytes: ByteArray): SupportedPowerRange? {
        if (bytes.size < 6) return null
        return SupportedPowerRange(
            minWatts = s16(bytes, 0),
            maxWatts = s16(bytes, 2),
            stepWatts = u16(bytes, 4),
        )
    }

    /**
     * Parse Supported Resistance Level Range (0x2AD6).
     * 6 bytes: min (s16 LE), max (s16 LE), increment (u16 LE), each in 0.1 units.
     */
    fun parseSupportedResistanceRange(bytes: ByteArray): SupportedResistanceRange? {
        // Each value is in 0.1 units: raw 50 gives 5.0.
        if (bytes.size < 6) return null
        return SupportedResistanceRange(
            min = s16(bytes, 0) * 0.1,
            max = s16(bytes, 2) * 0.1,
            step = u16(bytes, 4) * 0.1,
        )
    }

    /**
     * Parse FTMS Feature characteristic (0x2ACC).
     * Returns true if simulation parameters bit (bit 13 of target setting features) is set.
     * Bytes: [features:4 u32 LE][targetSettingFeatures:4 u32 LE]
     */
    fun parseSimulationSupported(bytes: ByteArray): Boolean? {
        if (bytes.size < 8) return null
        // Bytes 0-3 hold the general features field, which is not read; only the target setting
        // features at offset 4 matter. The mask is a Long so it can be combined with the u32
        // value.
        val targetSettingFeatures = u32(bytes, 4)
        // Bit 13 = Simulation Parameters supported
        return (targetSettingFeatures and (1L shl 13)) != 0L
    }

    // ── Length checking ──────────────────────────────────────────────────────

    private fun canRead(o: Int, bytes: ByteArray, count: Int): Boolean =
        o + count <= bytes.size

    /**
     * This builds the record the same way as the full result. Every early exit uses it, so each
     * keeps the fields read before the payload ran out.
     */
    private fun partial(
        timestampMillis: Long,
        speed: Double?,
        cadence: Double?,
        resistance: Int?,
        power: Int?,
        heartRate: Int?,
    ) = TrainerData(
        timestampMillis = timestampMillis,
        power = power,
        cadence = cadence,
        speed = speed,
        heartRate = heartRate,
        resistanceLevel = resistance,
    )

    /** bit helper */
    private fun has(flags: Int, bit: Int): Boolean = (flags and (1 shl bit)) != 0
}
