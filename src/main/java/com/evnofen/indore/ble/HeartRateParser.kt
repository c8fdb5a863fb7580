package com.evnofen.indore.ble

/**
 * Pure parser for Heart Rate Measurement (0x2A37).
 *
 * Flag byte: bit 0 set ⇒ HR is uint16 LE; otherwise uint8. 0 bpm is
 * reported as "no reading".
 */
object HeartRateParser {
    fun parseHeartRateMeasurement(bytes: ByteArray): Int? {
        if (bytes.size < 2) return null
        val flags = u8(bytes, 0)
        // Example: bytes 01 48 00 give 72 from the 16-bit field, and bytes 00 48 give 72 from the
        // 8-bit field.
        val bpm = if (flags and 0x01 != 0) {
            if (bytes.size < 3) return null
            u16(bytes, 1)
        } else {
            u8(bytes, 1)
        }
        return if (bpm == 0) null else bpm
    }
}
