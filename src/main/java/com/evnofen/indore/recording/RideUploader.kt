package com.evnofen.indore.recording

import com.evnofen.indore.core.wire.UploadIntervalDto
import com.evnofen.indore.core.wire.wireJson

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.builtins.ListSerializer

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * withZone is required because an Instant carries no zone for the date fields, and Locale.ROOT
 * keeps the digits ASCII. For example, 0 formats as 1970-01-01T00:00:00.000Z.
 */
private val ISO_MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)

/** UTC ISO-8601 instant with milliseconds (`...SSS'Z'`) for the `startedAt` form field. */
fun isoInstant(epochMs: Long): String = ISO_MILLIS.format(Instant.ofEpochMilli(epochMs))

/**
 * Builds the multipart body for `POST /api/v1/rides`:
 * required `fitFile` (`ride.fit`, `application/octet-stream`), `clientRideId`, `duration`,
 * `startedAt`, `avgPower`, `maxPower`; the optional metric fields only when non-null
 * (`tss` as `%.1f`), `kilojoules` only when positive; JSON-encoded `intervals` when non-empty;
 * the optional string names when non-null.
 */
fun buildRideUploadBody(req: RideUploadRequest): MultipartBody {
    val b = MultipartBody.Builder().setType(MultipartBody.FORM)
    b.addFormDataPart("fitFile", "ride.fit", req.fitBytes.toRequestBody("application/octet-stream".toMediaType()))
    b.addFormDataPart("clientRideId", req.clientRideId)
    b.addFormDataPart("duration", req.durationSeconds.toString())
    b.addFormDataPart("startedAt", isoInstant(req.startedAtEpochMs))
    b.addFormDataPart("avgPower", req.avgPower.toString())
    b.addFormDataPart("maxPower", req.maxPower.toString())
    req.avgHr?.let { b.addFormDataPart("avgHr", it.toString()) }
    req.avgCadence?.let { b.addFormDataPart("avgCadence", it.toString()) }
    req.normalizedPower?.let { b.addFormDataPart("normalizedPower", it.toString()) }
    // Locale.ROOT forces a '.' decimal separator whatever the device locale, so 72.46 is sent as
    // "72.5".
    req.tss?.let { b.addFormDataPart("tss", String.format(Locale.ROOT, "%.1f", it)) }
    // Zero, the default, and negative values leave the field out entirely.
    if (req.kilojoules > 0) b.addFormDataPart("kilojoules", req.kilojoules.toString())
    req.workoutId?.let { b.addFormDataPart("workoutId", it) }
    req.workoutName?.let { b.addFormDataPart("workoutName", it) }
    req.trainerName?.let { b.addFormDataPart("trainerName", it) }
    req.powerMeterName?.let { b.addFormDataPart("powerMeterName", it) }
    // A null or empty list sends no intervals part at all.
    req.intervals?.takeIf { it.isNotEmpty() }?.let {
        b.addFormDataPart("intervals", wireJson.encodeToString(ListSerializer(UploadIntervalDto.serializer()), it))
    }
    return b.build()
}
