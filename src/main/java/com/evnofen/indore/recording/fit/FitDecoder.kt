/*
 * Reads a FIT byte array back into a list of Record values holding timestamp, power, heart rate
 * and cadence. decodeRecords walks the message stream after the file header. A definition message
 * stores a MessageDefinition (byte order, field offsets, total size) under its local type, and
 * each later data message looks that definition up to learn its length. Only data messages whose
 * definition has global message 20 go to parseRecord, which reads fields by number at their stored
 * offsets.
 */
package com.evnofen.indore.recording.fit

import kotlin.math.min

/**
 * Minimal FIT decoder. Parses only definition/data messages and pulls out the
 * Record-global-message fields: timestamp, power, HR, cadence.
 *
 * Decoding stops at the first malformed or unsupported message; the records read up to
 * that point are returned.
 */
object FitDecoder {
    private const val RECORD_GLOBAL_MESSAGE = 20

    data class Record(
        val garminTimestamp: Long,
        val power: Int?,
        val heartRate: Int?,
        val cadence: Int?,
    )

    /** Convert Unix-epoch milliseconds to Garmin's 1989-epoch seconds, clamped at zero. */
    fun garminTimestamp(epochMs: Long): Long = (epochMs / 1000L - FitEncoder.GARMIN_EPOCH_OFFSET_SECONDS).coerceAtLeast(0L)

    fun decodeRecords(data: ByteArray): List<Record> {
        /**
         * Inputs under 14 bytes, or a header-size byte under 12 or past the array, give an empty
         * list.
         */
        if (data.size < 14) return emptyList()
        val headerSize = data[0].toInt() and 0xFF
        if (headerSize < 12 || data.size < headerSize) return emptyList()
        /**
         * Bytes 4 to 7 hold the data size in little-endian order. end is capped at the array
         * length: with header 14, size 100 and an 80-byte array, end is 80.
         */
        val dataSize = (data[4].toInt() and 0xFF) or
            ((data[5].toInt() and 0xFF) shl 8) or
            ((data[6].toInt() and 0xFF) shl 16) or
            ((data[7].toInt() and 0xFF) shl 24)
        val end = min(data.size, headerSize + dataSize)
        /**
         * Keyed by the low four header bits; a later definition for the same local type replaces
         * the earlier one.
         */
        val states = HashMap<Int, MessageDefinition>()
        val records = mutableListOf<Record>()
        var pos = headerSize
        while (pos < end) {
            val header = data[pos].toInt() and 0xFF
            pos++
            if (header and 0x80 != 0) break // compressed timestamp header: not supported
            val localType = header and 0x0F
            // Header bit 0x40 marks a definition. Its five fixed bytes are reserved, architecture
            // (0 means little endian), global number in two bytes, and field count.
            if (header and 0x40 != 0) {
                if (pos + 5 > end) break
                val littleEndian = (data[pos + 1].toInt() and 0xFF) == 0
                val globalLsb = data[pos + 2].toInt() and 0xFF
                val globalMsb = data[pos + 3].toInt() and 0xFF
                // Bytes 0x14 0x00 give 20 in little-endian order and 5120 in big-endian order.
                val globalMessage = if (littleEndian) globalLsb or (globalMsb shl 8) else (globalLsb shl 8) or globalMsb
                val fieldCount = data[pos + 4].toInt() and 0xFF
                pos += 5
                // Each field definition takes three bytes: number, size and base type, and the
                // base type is skipped.
                if (pos + fieldCount * 3 > end) break
                val layouts = ArrayList<FieldLayout>(fieldCount)
                var total = 0
                for (i in 0 until fieldCount) {
                    val fieldNum = data[pos].toInt() and 0xFF
                    val size = data[pos + 1].toInt() and 0xFF
                    pos += 3
                    // Offsets are running sums of earlier sizes: sizes 4, 2, 1, 1 give offsets 0,
                    // 4, 6, 7 and a total of 8.
                    layouts += FieldLayout(fieldNum, size, total)
                    total += size
                }
                // Header bit 0x20 adds developer fields. Only their sizes are added to the total,
                // so data messages are stepped over whole.
                if (header and 0x20 != 0) {
                    if (pos >= end) break
                    val devFieldCount = data[pos].toInt() and 0xFF
                    pos++
                    if (pos + devFieldCount * 3 > end) break
                    for (i in 0 until devFieldCount) {
                        val devSize = data[pos + 1].toInt() and 0xFF
                        pos += 3
                        total += devSize
                    }
                }
                states[localType] = MessageDefinition(globalMessage, littleEndian, layouts, total)
            } else {
                // A data message whose local type has no definition ends decoding.
                val def = states[localType] ?: break
                if (pos + def.totalSize > end) break
                if (def.globalMessage == RECORD_GLOBAL_MESSAGE) {
                    records += parseRecord(data, pos, def)
                }
                pos += def.totalSize
            }
        }
        return records
    }

    private class FieldLayout(val fieldNum: Int, val size: Int, val offset: Int)
    private class MessageDefinition(
        val globalMessage: Int,
        val littleEndian: Boolean,
        val fields: List<FieldLayout>,
        val totalSize: Int,
    )

    private fun parseRecord(b: ByteArray, base: Int, def: MessageDefinition): Record {
        var timestamp = 0L
        var power: Int? = null
        var hr: Int? = null
        var cadence: Int? = null
        for (field in def.fields) {
            val p = base + field.offset
            // Field 253 is the timestamp and 7 the power. Heart rate (3) and cadence (4) are
            // single bytes where 0xFF becomes null. If field 253 is absent, the timestamp stays 0.
            when (field.fieldNum) {
                253 -> timestamp = readU32(b, p, def.littleEndian)
                7 -> power = readU16(b, p, def.littleEndian)
                3 -> { val v = b[p].toInt() and 0xFF; hr = if (v == 0xFF) null else v }
                4 -> { val v = b[p].toInt() and 0xFF; cadence = if (v == 0xFF) null else v }
            }
        }
        return Record(timestamp, power, hr, cadence)
    }

    /**
     * Bytes 0xC8 0x00 read little-endian give 200.
     */
    private fun readU16(b: ByteArray, i: Int, le: Boolean): Int {
        val b0 = b[i].toInt() and 0xFF
        val b1 = b[i + 1].toInt() and 0xFF
        return if (le) b0 or (b1 shl 8) else (b0 shl 8) or b1
    }

    /**
     * Returns Long so that values above Int.MAX_VALUE stay positive.
     */
    private fun readU32(b: ByteArray, i: Int, le: Boolean): Long {
        val b0 = (b[i].toInt() and 0xFF).toLong()
        val b1 = (b[i + 1].toInt() and 0xFF).toLong()
        val b2 = (b[i + 2].toInt() and 0xFF).toLong()
        val b3 = (b[i + 3].toInt() and 0xFF).toLong()
        return if (le) b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        else (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
    }
}
