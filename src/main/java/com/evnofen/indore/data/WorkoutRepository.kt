package com.evnofen.indore.data

import com.evnofen.indore.core.data.WorkoutDao
import com.evnofen.indore.core.data.WorkoutEntity
import com.evnofen.indore.core.wire.CreateWorkoutRequest
import com.evnofen.indore.core.wire.DailySessionsResponse
import com.evnofen.indore.core.wire.GenerateWorkoutRequest
import com.evnofen.indore.core.wire.GeneratedWorkoutResponse
import com.evnofen.indore.core.wire.ImportZwoRequest
import com.evnofen.indore.core.wire.OkResponse
import com.evnofen.indore.core.wire.PendingWorkoutResponse
import com.evnofen.indore.core.wire.SuggestSessionRequest
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.core.wire.WorkoutResponse
import com.evnofen.indore.core.wire.wireJson
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.ApiException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString

/**
 * Cache for the workout library. [refresh] mirrors the server list in;
 * mutations go to the API first and then update the local cache.
 */
class WorkoutRepository(
    private val api: ApiClient,
    private val dao: WorkoutDao,
) {
    /** The cached library. */
    val library: Flow<List<WorkoutEntity>> = dao.observeAll()

    /** GET /workouts → replaces the whole cache with the fresh server list. */
    suspend fun refresh(): List<WorkoutResponse> {
        val response = api.execute("GET", "/api/v1/workouts", authenticated = true)
        // Decoding comes before clearing, so a failed request or an unparseable body throws and
        // leaves the existing cache untouched.
        val list = wireJson.decodeFromString<List<WorkoutResponse>>(response.body)
        // Clearing before the upsert drops rows the server no longer returns. An empty list leaves
        // the cache empty.
        dao.clear()
        dao.upsertAll(list.map { it.toEntity() })
        return list
    }

    /** GET /workouts/{id} → from cache when present, else the API (null on failure). */
    suspend fun get(id: String): WorkoutResponse? {
        // A cached row is returned without asking the server, so it may lag behind server-side
        // edits until the next refresh.
        dao.get(id)?.let { return it.toResponse() }
        // Any failure here, whether request or decode, becomes null rather than an exception.
        return runCatching {
            val response = api.execute("GET", "/api/v1/workouts/$id", authenticated = true)
            wireJson.decodeFromString<WorkoutResponse>(response.body)
        }.getOrNull()
    }

    /** POST /workouts → caches the returned row. */
    suspend fun create(request: CreateWorkoutRequest): WorkoutResponse {
        val body = api.jsonBody(wireJson.encodeToString(request))
        val response = api.execute("POST", "/api/v1/workouts", body)
        val saved = wireJson.decodeFromString<WorkoutResponse>(response.body)
        // Only the saved row is upserted, and only after the server response decodes, so a failed
        // create leaves the cache unchanged.
        dao.upsertAll(listOf(saved.toEntity()))
        return saved
    }

    /** DELETE /workouts/{id} → drops the cached row. */
    suspend fun delete(id: String) {
        val response = api.execute("DELETE", "/api/v1/workouts/$id")
        // The body must decode as OkResponse before the row is dropped. If it does not, this
        // throws and the cached row stays.
        wireJson.decodeFromString<OkResponse>(response.body)
        dao.delete(id)
    }

    /** POST /workouts/generate → a generated workout, not cached. */
    suspend fun generate(description: String): GeneratedWorkoutResponse {
        val body = api.jsonBody(wireJson.encodeToString(GenerateWorkoutRequest(description)))
        val response = api.execute("POST", "/api/v1/workouts/generate", body)
        return wireJson.decodeFromString(response.body)
    }

    /**
     * POST /sessions/suggest → a suggested session, not cached.
     * A 403 is mapped to [EntitlementRequiredException].
     */
    suspend fun suggest(request: SuggestSessionRequest): GeneratedWorkoutResponse = try {
        val body = api.jsonBody(wireJson.encodeToString(request))
        val response = api.execute("POST", "/api/v1/sessions/suggest", body)
        wireJson.decodeFromString(response.body)
    } catch (e: ApiException) {
        // Only 403 is remapped, and the message falls back when the exception has none. Every
        // other ApiException propagates unchanged.
        if (e.status == 403) throw EntitlementRequiredException(e.message ?: "Not available") else throw e
    }

    /** GET /daily-sessions → today's sessions. */
    suspend fun dailySessions(): DailySessionsResponse {
        val response = api.execute("GET", "/api/v1/daily-sessions", authenticated = true)
        return wireJson.decodeFromString(response.body)
    }

    /** POST /workouts/import-zwo → caches and returns the imported workout. */
    suspend fun importZwo(xml: String): WorkoutResponse {
        val body = api.jsonBody(wireJson.encodeToString(ImportZwoRequest(xml)))
        val response = api.execute("POST", "/api/v1/workouts/import-zwo", body)
        val saved = wireJson.decodeFromString<WorkoutResponse>(response.body)
        dao.upsertAll(listOf(saved.toEntity()))
        return saved
    }

    /** GET /pending-workout → the pending workout state. */
    suspend fun pendingWorkout(): PendingWorkoutResponse {
        val response = api.execute("GET", "/api/v1/pending-workout", authenticated = true)
        return wireJson.decodeFromString(response.body)
    }

    /** DELETE /pending-workout → clears the pending workout. */
    suspend fun clearPendingWorkout() {
        val response = api.execute("DELETE", "/api/v1/pending-workout")
        // Nothing is cached for the pending workout; decoding only confirms the server
        // acknowledged the delete.
        wireJson.decodeFromString<OkResponse>(response.body)
    }
}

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
