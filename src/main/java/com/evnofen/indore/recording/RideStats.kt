/*
 * Computes a ride's summary figures from its recorded samples in a single pass through
 * `calculate`, which returns an immutable `RideStats`. Averages and the maximum use only positive
 * readings. Energy and normalized power use every point, with a missing power reading counted as
 * zero watts. Training stress comes from normalized power when an FTP is known, and otherwise can
 * fall back to a heart-rate estimate against FTHR.
 */
package com.evnofen.indore.recording

import com.evnofen.indore.core.data.RideDataPointEntity
import kotlin.math.pow

data class RideStats(
    val avgPower: Int,
    val maxPower: Int,
    val avgHr: Int?,
    val avgCadence: Int?,
    val normalizedPower: Int?,
    val tss: Double?,
    val intensityFactor: Double?,
    val totalKilojoules: Int,
) {
    companion object {
        /**
         * Computes the ride summary stats (averages, NP, IF, TSS, kJ) from the
         * recorded data points.
         */
        fun calculate(
            dataPoints: List<RideDataPointEntity>,
            duration: Int,
            ftp: Int?,
            fthr: Int? = null,
            isHRRide: Boolean? = null,
        ): RideStats {
            // Zero and null readings are dropped, so coasting does not lower the average; e.g.
            // powers 0, 100 and 201 average (100+201)/2 = 150 by integer division.
            val powerSamples = dataPoints.mapNotNull { it.power }.filter { it > 0 }
            val avgPower = if (powerSamples.isEmpty()) 0 else powerSamples.sum() / powerSamples.size
            val maxPower = powerSamples.maxOrNull() ?: 0

            val hrSamples = dataPoints.mapNotNull { it.heartRate }.filter { it > 0 }
            val avgHr = if (hrSamples.isEmpty()) null else hrSamples.sum() / hrSamples.size

            val cadSamples = dataPoints.mapNotNull { it.cadence }.filter { it > 0 }
            val avgCadence = if (cadSamples.isEmpty()) null else cadSamples.sum() / cadSamples.size

            // Here nulls become 0 and zeros stay, keeping one entry per point; the sum divided by
            // 1000 is kilojoules only when each point spans one second.
            val watts = dataPoints.map { it.power ?: 0 }
            val totalKilojoules = (watts.fold(0L) { acc, w -> acc + w } / 1000L).toInt()

            // NP: 30-point rolling avg of watts -> ^4 mean -> fourth root, rounded.
            val np: Int? = if (powerSamples.isEmpty() || watts.size < 30) {
                null
            } else {
                // Seeds the first 30-sample window once, then the loop slides it by adding the
                // newest sample and removing the oldest; e.g. 45 points give 16 windows.
                var windowSum = watts.take(30).fold(0) { acc, w -> acc + w }
                var sumFourth = 0.0
                var count = 0
                for (i in (30 - 1) until watts.size) {
                    if (i > 30 - 1) {
                        windowSum += watts[i] - watts[i - 30]
                    }
                    val avg = windowSum / 30.0
                    sumFourth += avg.pow(4.0)
                    count++
                }
                val mean4 = sumFourth / count
                Math.round(mean4.pow(0.25)).toInt()
            }

            var tss: Double? = null
            var intensityFactor: Double? = null
            // The power branch wins whenever NP and a positive FTP exist; heart rate is used only
            // otherwise.
            if (np != null && ftp != null && ftp > 0) {
                val iF = np.toDouble() / ftp
                intensityFactor = Math.round(iF * 1000) / 1000.0
                // For example, NP 200, FTP 250 and 3600 s give IF 0.8 and TSS
                // 3600*200*0.8/(250*3600)*100 = 64.0.
                tss = Math.round(duration.toDouble() * np * iF / (ftp * 3600.0) * 100 * 10) / 10.0
            } else if ((isHRRide == true || powerSamples.isEmpty()) && fthr != null && fthr > 0 && hrSamples.isNotEmpty()) {
                // Heart-rate TRIMP-lite: sum((hr/fthr)^2) per sample / 3600 * 100 = hrTSS.
                // Assumes 1 Hz sample density. Rounded to 1 dp to match the
                // power-TSS output style.
                val cumulativeHrLoad = hrSamples.sumOf { hr -> val ratio = hr.toDouble() / fthr.toDouble(); ratio * ratio }
                // For example, 3600 samples all at FTHR give a load of 3600 and an hrTSS of 100.0.
                tss = Math.round(cumulativeHrLoad * 100.0 / 3600.0 * 10) / 10.0
            }

            return RideStats(
                avgPower = avgPower,
                maxPower = maxPower,
                avgHr = avgHr,
                avgCadence = avgCadence,
                normalizedPower = np,
                tss = tss,
                intensityFactor = intensityFactor,
                totalKilojoules = totalKilojoules,
            )
        }
    }
}
