package com.evnofen.indore.recording.fit

/** FIT CRC-16 (poly 0xA001, init 0), as specified in the FIT protocol. */
fun fitCrc16(data: ByteArray): Int {
    var crc = 0
    for (byte in data) {
        // Uses the table to process one byte per step instead of eight single-bit shifts.
        crc = (crc ushr 8) xor CRC16_TABLE[((byte.toInt() and 0xFF) xor crc) and 0xFF]
    }
    return crc
}

/**
 * Bitwise reflected CRC of each byte value, computed once.
 */
private val CRC16_TABLE = IntArray(256) { i ->
    var crc = 0
    var v = i
    repeat(8) {
        val bit = (crc xor v) and 1
        crc = crc ushr 1
        if (bit != 0) crc = crc xor 0xA001
        v = v ushr 1
    }
    crc
}
