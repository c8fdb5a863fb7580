package com.evnofen.indore.data

import com.evnofen.indore.core.data.WorkoutEntity
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.core.wire.WorkoutResponse
import com.evnofen.indore.core.wire.wireJson
import kotlinx.serialization.encodeToString

/**
 * Intervals are stored as one JSON string in the entity; toResponse decodes it back.
 */
internal fun WorkoutResponse.toEntity(): WorkoutEntity = WorkoutEntity(
    id = id,
    name = name,
    description = description,
    intervalsJson = wireJson.encodeToString(intervals),
    totalDuration = totalDuration,
    createdAt = createdAt,
    source = source,
)

/**
 * If intervalsJson fails to decode, the interval list is empty rather than an exception, so one
 * bad row still reads.
 */
internal fun WorkoutEntity.toResponse(): WorkoutResponse = WorkoutResponse(
    id = id,
    name = name,
    description = description,
    intervals = runCatching { wireJson.decodeFromString<List<WorkoutIntervalDto>>(intervalsJson) }
        .getOrElse { emptyList() },
    totalDuration = totalDuration,
    createdAt = createdAt,
    source = source,
)
