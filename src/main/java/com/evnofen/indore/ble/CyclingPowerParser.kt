package com.evnofen.indore.ble

/**
 * Parser for the Cycling Power Measurement characteristic.
 */
object CyclingPowerParser {

    /**
     * Parses the instantaneous-power field out of a Cycling Power Measurement
     * packet. Returns null if the packet is shorter than 4 bytes.
     */
    fun parsePowerMeasurement(bytes: ByteArray): Int? {
        if (bytes.size < 4) return null
        return s16(bytes, 2)
    }
}
