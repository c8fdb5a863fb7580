package com.evnofen.indore.recording.fit

import com.evnofen.indore.core.data.RideDataPointEntity
import com.evnofen.indore.core.model.Interval
import com.evnofen.indore.recording.RideStats
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Hand-rolled FIT (Flexible and Interoperable Data Transfer) binary encoder.
 *
 * Structure emitted:
 *   File header (14 B + CRC)
 *   -----
 *   FILE_ID      (0)   — type=ACTIVITY, manufacturer=255 (development)
 *   DEVICE_INFO  (23)
 *   EVENT        (21)  — timer start
 *   RECORD       (20)  — one per data point (ts, power, hr, cadence)
 *   EVENT        (21)  — timer stop
 *   LAP          (19)  — one lap per interval, or a single whole-ride lap
 *   WORKOUT (26) + WORKOUT_STEP (27) — only with intervals and a positive FTP
 *   SESSION      (18)  — totals, optional NP / TSS / IF from stats
 *   ACTIVITY     (34)
 *   [CRC of the record bytes appended to file]
 */
object FitEncoder {

    /**
     * FIT "Garmin epoch" origin in seconds. Garmin timestamps = Unix seconds − 631 065 600.
     */
    const val GARMIN_EPOCH_OFFSET_SECONDS = 631_065_600L

    /** Convert Unix milliseconds to FIT (Garmin-epoch) seconds. */
    fun garminTimestamp(epochMs: Long): Long = (epochMs / 1000L) - GARMIN_EPOCH_OFFSET_SECONDS

    fun encode(
        dataPoints: List<RideDataPointEntity>,
        startedAtEpochMs: Long,
        durationSeconds: Int,
        stats: RideStats,
        intervals: List<Interval>? = null,
        ftp: Int? = null,
    ): ByteArray {
        // Stable sort by elapsed time so RECORD timestamps only ascend; points sharing a second
        // keep their input order.
        val sorted = dataPoints.sortedBy { it.elapsedSeconds }

        val body = ByteWriter()

        // Milliseconds are truncated, e.g. 631_065_660_900 ms gives 631_065_660 s, minus the
        // offset, so baseTs is 60.
        val baseTs = garminTimestamp(startedAtEpochMs)
        // The end time comes from durationSeconds, not the last data point; timer stop, SESSION
        // and ACTIVITY all use it.
        val lastTs = baseTs + durationSeconds

        // ── FILE_ID (global 0) ──
        body.definition(
            localType = 0,
            globalMessage = 0,
            fields = listOf(
                0 to 1,   // type        ENUM       u8
                1 to 2,   // manufacturer UINT16    u16
                4 to 4,   // time_created u32 fit-ts
            ),
        )
        body.dataHeader(0)
        body.u8(4)          // type = ACTIVITY
        body.u16(255)       // development manufacturer
        body.u32(baseTs)    // time_created

        // ── DEVICE_INFO (global 23) ──
        body.definition(
            localType = 1,
            globalMessage = 23,
            fields = listOf(
                0 to 1,     // device_index u8
                2 to 2,     // manufacturer u16
                253 to 4,   // timestamp   u32  fit-ts
            ),
        )
        body.dataHeader(1)
        body.u8(0)          // device_index
        body.u16(255)       // development manufacturer
        body.u32(baseTs)

        // ── EVENT (global 21): timer start ──
        body.definition(
            localType = 2,
            globalMessage = 21,
            fields = listOf(
                253 to 4,   // timestamp  u32
                0 to 1,     // event      u8
                1 to 1,     // event_type u8
            ),
        )
        body.dataHeader(2)
        body.u32(baseTs)
        body.u8(0)          // event = timer
        body.u8(0)          // event_type = start

        // ── RECORD (global 20) ──
        body.definition(
            localType = 3,
            globalMessage = 20,
            fields = listOf(
                253 to 4,   // timestamp  u32
                7 to 2,     // power      u16
                3 to 1,     // heart_rate u8
                4 to 1,     // cadence    u8
            ),
        )
        sorted.forEach { p ->
            body.dataHeader(3)
            body.u32(baseTs + p.elapsedSeconds)
            // Null or negative power is written as 0 watts, not as an invalid marker.
            body.u16(max(0, p.power ?: 0))
            // A missing value becomes 0xFF, the FIT invalid value for one-byte fields; anything
            // above 255 is clamped to 255.
            body.u8((p.heartRate ?: 0xFF).coerceIn(0, 255))
            body.u8((p.cadence ?: 0xFF).coerceIn(0, 255))
        }

        // ── EVENT (global 21): timer stop ──
        body.dataHeader(2)
        // This reuses the local type 2 definition from the timer start, so the field order must
        // stay u32, u8, u8.
        body.u32(lastTs)
        body.u8(0)          // event = timer
        body.u8(4)          // event_type = stop_all

        // ── LAP (global 19) ──
        body.definition(
            localType = 4,
            globalMessage = 19,
            fields = listOf(
                253 to 4,    // timestamp   u32   (end of lap)
                2 to 4,      // start_time  u32
                7 to 4,      // total_elapsed_time u32 ms
                8 to 4,      // total_timer_time u32 ms
                0 to 1,      // event       u8
                1 to 1,      // event_type  u8
                23 to 1,     // intensity   u8
                19 to 2,     // avg_power   u16
                20 to 2,     // max_power   u16
                15 to 1,     // avg_heart_rate u8
                16 to 1,     // max_heart_rate u8
                17 to 1,     // avg_cadence u8
            ),
        )

        val laps = computeLapBoundaries(
            intervals = intervals,
            points = sorted,
            startTs = baseTs,
            duration = durationSeconds,
            stats = stats,
        )

        laps.forEach { lap ->
            body.dataHeader(4)
            body.u32(lap.endTimestamp)
            body.u32(lap.startTimestamp)
            // Elapsed and timer time are always equal because pauses are not tracked.
            body.u32(lap.durationMs)
            body.u32(lap.durationMs)
            body.u8(9)  // event = lap
            body.u8(1)  // event_type = stop
            body.u8(lap.intensity)
            body.u16(lap.avgPower)
            body.u16(lap.maxPower)
            body.u8(lap.avgHr)
            body.u8(lap.maxHr)
            body.u8(lap.avgCadence)
        }

        // ── WORKOUT / WORKOUT_STEP messages from the planned intervals ──
        if (intervals != null && ftp != null && ftp > 0) {
            // Energy-based intervals are excluded, and a workout is written only when more than
            // one step remains.
            val steps = intervals.filter { !it.isEnergyBased }
            if (steps.size > 1) {
                body.definition(
                    localType = 7,
                    globalMessage = 26, // WORKOUT
                    fields = listOf(
                        4 to 1,     // sport            (enum)
                        6 to 2,     // num_valid_steps  (u16)
                    ),
                )
                body.dataHeader(7)
                body.u8(2)          // sport = cycling
                body.u16(steps.size) // step count
                body.definition(
                    localType = 8,
                    globalMessage = 27, // WORKOUT_STEP
                    fields = listOf(
                        254 to 2,   // message_index  (u16)
                        1 to 1,     // duration_type  (enum)
                        2 to 4,     // duration_value (u32)
                        3 to 1,     // target_type    (enum)
                        4 to 4,     // target_value   (u32)
                        5 to 4,     // custom_target_value_low  (u32)
                        6 to 4,     // custom_target_value_high (u32)
                        7 to 1,     // intensity      (enum)
                    ),
                )
                var idx = 0
                steps.forEach { s ->
                    val p1 = Math.round(s.powerStartPct / 100.0 * ftp)
                    val p2 = Math.round(s.powerEndPct / 100.0 * ftp)
                    val avgPct = (s.powerStartPct + s.powerEndPct) / 2.0
                    body.dataHeader(8)
                    body.u16(idx++)
                    body.u8(0)           // duration_type = time
                    // Seconds to milliseconds; toLong keeps long steps from overflowing Int.
                    body.u32(s.durationSeconds.toLong() * 1000)
                    body.u8(4)           // target_type = power
                    body.u32(0L)         // target_value = 0 (custom range)
                    // Custom power targets carry a +1000 offset, so 125 W becomes 1125. min/max
                    // keeps low ≤ high on descending ramps.
                    body.u32(min(p1, p2) + 1000)  // custom low (watts + 1000)
                    body.u32(max(p1, p2) + 1000)  // custom high (watts + 1000)
                    body.u8(classifyIntensity(s.label, avgPct))
                }
            }
        }

        // ── SESSION (global 18) ──
        val sessionFields = mutableListOf(
            253 to 4,    // timestamp       u32
            2 to 4,      // start_time      u32
            7 to 4,      // total_elapsed   u32
            8 to 4,      // total_timer     u32
            0 to 1,      // event           ENUM
            1 to 1,      // event_type      ENUM
            5 to 1,      // sport           ENUM
            6 to 1,      // sub_sport       ENUM
            22 to 2,     // lap count       u16
            20 to 2,     // avg_power       u16
            21 to 2,     // max_power       u16
        )
        // Optional fields are appended in the same order their values are written below;
        // definition and data must stay in step.
        if (stats.normalizedPower != null) sessionFields += 34 to 2   // normalized_power
        if (stats.tss != null) sessionFields += 35 to 2               // training_stress_score (tenths)
        if (stats.intensityFactor != null) sessionFields += 36 to 2   // intensity_factor (thousandths)

        body.definition(
            localType = 5,
            globalMessage = 18,
            fields = sessionFields,
        )
        body.dataHeader(5)
        body.u32(lastTs)
        body.u32(baseTs)
        body.u32(durationSeconds * 1000L)
        body.u32(durationSeconds * 1000L)
        body.u8(9)   // event
        body.u8(1)   // event_type = stop
        body.u8(2)   // sport = cycling
        body.u8(6)   // sub_sport = indoor cycling
        // This equals the number of LAP messages written, including the whole-ride or tail lap.
        body.u16(laps.size)
        body.u16(stats.avgPower)
        body.u16(stats.maxPower)
        stats.normalizedPower?.let { body.u16(it) }
        // Stored in tenths: a TSS of 85.37 becomes 854.
        stats.tss?.let { body.u16(Math.round(it * 10).toInt()) }
        // Stored in thousandths: an IF of 0.823 becomes 823.
        stats.intensityFactor?.let { body.u16(Math.round(it * 1000).toInt()) }

        // ── ACTIVITY (global 34) ──
        body.definition(
            localType = 6,
            globalMessage = 34,
            fields = listOf(
                253 to 4,    // timestamp
                0 to 4,      // total_timer_time
                1 to 2,      // num_sessions
                2 to 1,      // type (manual)
                3 to 4,      // event
                4 to 1,      // event_type
                5 to 4,      // local_timestamp
            ),
        )
        body.dataHeader(6)
        body.u32(lastTs)
        body.u32(durationSeconds * 1000L)
        body.u16(1)
        body.u8(0)        // type = manual
        body.u32(26)      // event = activity
        body.u8(1)        // event_type = stop
        body.u32(lastTs)

        // The body is built first because the file header needs its byte length.
        val recordBytes = body.toByteArray()
        val withHeader = ByteWriter().apply {
            writeHeader(this, recordBytes.size)
        }
        withHeader.bytes(recordBytes)

        // Footer: CRC16 of the record bytes, little endian.
        val crc = fitCrc16(recordBytes)
        // The trailing CRC is written low byte first and covers only the record bytes; the header
        // has its own CRC.
        withHeader.u8(crc and 0xFF)
        withHeader.u8((crc ushr 8) and 0xFF)

        return withHeader.toByteArray()
    }

    // ── internals ──

    private data class LapData(
        val startTimestamp: Long,
        val endTimestamp: Long,
        val durationMs: Long,
        val avgPower: Int,
        val maxPower: Int,
        val avgHr: Int,
        val maxHr: Int,
        val avgCadence: Int,
        val intensity: Int,
    )

    /**
     * Labels are matched case-insensitively and take precedence over power, and a null label
     * counts as empty. Example: 50 % to 60 % averages 55, which is below 56 and gives 1.
     */
    private fun classifyIntensity(label: String?, avgPowerPct: Double): Int {
        val l = (label ?: "").lowercase()
        return when {
            l.contains("warmup") || l.contains("warm up") -> 2
            l.contains("cooldown") || l.contains("cool down") -> 3
            avgPowerPct < 56 -> 1
            else -> 0
        }
    }

    /**
     * Max heart rate is always written as 0xFF here, since the stats supply no maximum.
     */
    private fun wholeRideLap(startTs: Long, duration: Int, stats: RideStats): LapData =
        LapData(
            startTimestamp = startTs,
            endTimestamp = startTs + duration,
            durationMs = duration * 1000L,
            avgPower = stats.avgPower,
            maxPower = stats.maxPower,
            avgHr = (stats.avgHr ?: 0xFF).coerceAtMost(255),
            maxHr = 0xFF,
            avgCadence = (stats.avgCadence ?: 0xFF).coerceAtMost(255),
            intensity = 0,
        )

    private fun computeLapBoundaries(
        intervals: List<Interval>?,
        points: List<RideDataPointEntity>,
        startTs: Long,
        duration: Int,
        stats: RideStats,
    ): List<LapData> {
        // A single interval is treated the same as none and produces one whole-ride lap.
        if (intervals.isNullOrEmpty() || intervals.size <= 1) {
            return listOf(wholeRideLap(startTs, duration, stats))
        }

        val laps = mutableListOf<LapData>()
        var elapsed = 0
        for (iv in intervals) {
            // Each lap is clipped to the recorded duration, so a plan longer than the ride yields
            // a shorter last lap.
            val endSec = minOf(elapsed + iv.durationSeconds, duration)
            val durSec = max(endSec - elapsed, 0)
            // Zero-length intervals produce no lap but still advance the clock.
            if (durSec <= 0) {
                elapsed += iv.durationSeconds
                if (elapsed >= duration) break
                continue
            }
            // The window is half-open, [elapsed, elapsed+durSec), so a boundary second belongs to
            // the next lap.
            val slice = points.filter { it.elapsedSeconds >= elapsed && it.elapsedSeconds < elapsed + durSec }
            // Nulls and zeros are left out of the averages. Integer division truncates, so 201 W
            // and 202 W average to 201.
            val powers = slice.mapNotNull { it.power }.filter { it > 0 }
            val hrs = slice.mapNotNull { it.heartRate }.filter { it > 0 }
            val cads = slice.mapNotNull { it.cadence }.filter { it > 0 }
            laps += LapData(
                startTimestamp = startTs + elapsed,
                endTimestamp = startTs + elapsed + durSec,
                durationMs = durSec * 1000L,
                avgPower = if (powers.isEmpty()) 0 else powers.sum() / powers.size,
                maxPower = powers.maxOrNull() ?: 0,
                avgHr = (if (hrs.isEmpty()) 0xFF else hrs.sum() / hrs.size).coerceAtMost(255),
                maxHr = (hrs.maxOrNull() ?: 0xFF).coerceAtMost(255),
                avgCadence = (if (cads.isEmpty()) 0xFF else cads.sum() / cads.size).coerceAtMost(255),
                intensity = classifyIntensity(iv.label, (iv.powerStartPct + iv.powerEndPct) / 2.0),
            )
            // The clock advances by the planned duration, not the clipped one.
            elapsed += iv.durationSeconds
            if (elapsed >= duration) break
        }
        // If any seconds remain that no interval covered, lump them into a final lap.
        if (elapsed < duration) {
            // The tail takes every point from elapsed onward, including any past duration.
            val tail = points.filter { it.elapsedSeconds >= elapsed }
            val powers = tail.mapNotNull { it.power }.filter { it > 0 }
            val hrs = tail.mapNotNull { it.heartRate }.filter { it > 0 }
            val cads = tail.mapNotNull { it.cadence }.filter { it > 0 }
            laps += LapData(
                startTimestamp = startTs + elapsed,
                endTimestamp = startTs + duration,
                durationMs = (duration - elapsed) * 1000L,
                avgPower = if (powers.isEmpty()) 0 else powers.sum() / powers.size,
                maxPower = powers.maxOrNull() ?: 0,
                avgHr = (if (hrs.isEmpty()) 0xFF else hrs.sum() / hrs.size).coerceAtMost(255),
                maxHr = (hrs.maxOrNull() ?: 0xFF).coerceAtMost(255),
                avgCadence = (if (cads.isEmpty()) 0xFF else cads.sum() / cads.size).coerceAtMost(255),
                intensity = 0,
            )
        }
        // This happens when no interval covered a positive span and nothing is left over, e.g.
        // when duration is 0.
        if (laps.isEmpty()) {
            return listOf(wholeRideLap(startTs, duration, stats))
        }
        return laps
    }

    // ── Byte writer + definition encoder ──

    private class ByteWriter {
        private val out = ByteArrayOutputStream()
        /**
         * Only the low 8 bits are kept.
         */
        fun u8(v: Int) = out.write(v and 0xFF)
        /**
         * Little endian, so 0x1234 is written as 34 12. Bits above 16 are dropped.
         */
        fun u16(v: Int) { u8(v); u8(v ushr 8) }
        /**
         * Little endian low 32 bits. A negative Long writes its two's-complement low bytes.
         */
        fun u32(v: Long) {
            u8((v and 0xFF).toInt())
            u8(((v ushr 8) and 0xFF).toInt())
            u8(((v ushr 16) and 0xFF).toInt())
            u8(((v ushr 24) and 0xFF).toInt())
        }
        fun bytes(b: ByteArray) = out.write(b, 0, b.size)

        fun definition(localType: Int, globalMessage: Int, fields: List<Pair<Int, Int>>) {
            val reserved = 0
            // Bit 0x40 marks a definition message. The local type is limited to 0–15.
            val headerByte = 0x40 or (localType and 0x0F)
            u8(headerByte)
            u8(reserved)
            // 0 declares little endian, which matches how u16/u32 write.
            u8(0) // architecture: little endian
            u16(globalMessage)
            u8(fields.size)
            fields.forEach { (fieldDef, size) ->
                u8(fieldDef)
                u8(size)
                // The base type is derived from size alone, so every one-byte field is declared
                // enum.
                u8(baseType(size))
            }
        }

        /**
         * A plain data header is just the local type with bit 0x40 clear.
         */
        fun dataHeader(localType: Int) {
            // No developer fields, no compressed timestamp.
            val headerByte = (localType and 0x0F)
            u8(headerByte)
        }

        fun toByteArray(): ByteArray = out.toByteArray()

        private fun baseType(size: Int): Int = when (size) {
            1 -> 0x00 // enum
            2 -> 0x84 // uint16
            4 -> 0x86 // uint32
            else -> 0x00
        }
    }

    /**
     * Twelve header bytes plus a two-byte CRC give the 14 declared in the first byte.
     */
    private fun writeHeader(file: ByteWriter, bodySize: Int) {
        val protocolVersion = 20
        val profileVersion = 2160          // 21.60
        val header = ByteWriter()
        header.u8(14)                      // header length
        header.u8(protocolVersion)
        header.u16(profileVersion)
        // The data size counts only record bytes, excluding this header and the trailing CRC.
        header.u32(bodySize.toLong())
        header.bytes(byteArrayOf(0x2E, 0x46, 0x49, 0x54)) // ".FIT"
        val headerBytes = header.toByteArray()
        file.bytes(headerBytes)
        val crc = fitCrc16(headerBytes)
        file.u8(crc and 0xFF)
        file.u8((crc ushr 8) and 0xFF)
    }
}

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
