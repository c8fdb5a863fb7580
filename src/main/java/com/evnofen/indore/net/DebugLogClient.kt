package com.evnofen.indore.net

import com.evnofen.indore.core.wire.DebugLogBatchRequest
import com.evnofen.indore.core.wire.DebugLogEntry
import com.evnofen.indore.core.wire.DebugLogGetResponse
import com.evnofen.indore.core.wire.DebugLogPostResponse
import com.evnofen.indore.core.wire.wireJson
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Forwards device log entries to the server's debug-log collector.
 *
 * Entries buffer locally and flush to `POST /api/v1/debug-log` on a timer,
 * but only once a probe has confirmed the collector is enabled. While it is
 * disabled, the buffer keeps only the last [DISABLED_BUFFER_LIMIT] entries.
 * The crash handler persists the buffer to [crashFile] for the next launch to
 * pick up.
 *
 * [nowEpochMs] sets stored entries' `ts` (crash entries too).
 */
class DebugLogClient(
    private val api: ApiClient,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    /** Where the crash handler persists the buffer for the next launch to ship.
     *  Null disables crash persistence entirely. */
    private val crashFile: File? = null,
) {
    /**
     * `null` until a probe answers; reset to `null` by [stop].
     */
    @Volatile private var enabled: Boolean? = null

    private val lock = Any()
    private val buffer = ArrayDeque<DebugLogEntry>()
    @Volatile private var flushJob: Job? = null
    @Volatile private var flushing = false

    // Entries persisted by a previous crash are loaded back into the buffer.
    init {
        // This must stay below the lock and buffer declarations, because property initializers and
        // init blocks run in source order.
        loadCrashFile()
    }

    /** Launch the probe and, if not already running, the flush loop. */
    fun start() {
        scope.launch { probe() }
        synchronized(lock) {
            // Repeated start() calls keep a single loop, but each call launches a new probe.
            if (flushJob == null) flushJob = scope.launch {
                while (isActive) {
                    // The delay comes first, so the first flush waits 5 s and the probe can answer
                    // before it.
                    delay(FLUSH_INTERVAL_MS)
                    flush()
                }
            }
        }
    }

    /** Stop the flush loop and ship anything buffered. */
    suspend fun stop() {
        synchronized(lock) {
            flushJob?.cancel()
            flushJob = null
        }
        // enabled still holds the last probe result here, so this final flush can ship; it is
        // cleared only afterwards.
        flush()
        // Unknown again until the next probe.
        enabled = null
    }

    /** Ask the collector whether forwarding is enabled. Any failure counts
     *  as disabled. */
    suspend fun probe() {
        val ok = runCatching {
            val res = api.execute("GET", "/api/v1/debug-log?last=1", authenticated = true)
            wireJson.decodeFromString(DebugLogGetResponse.serializer(), res.body).enabled
        }.getOrDefault(false)
        synchronized(lock) {
            enabled = ok
            // A disabled collector keeps only the recent tail.
            if (!ok) trimLocked(DISABLED_BUFFER_LIMIT)
        }
    }

    // An unknown state (null) reports false.
    val isEnabled: Boolean get() = enabled == true

    /** Buffered (not-yet-flushed) entries as short "time X/cat message"
     *  lines (the last 12 characters of `ts`), newest last. */
    fun bufferSnapshot(): List<String> = synchronized(lock) {
        // The level shows by its first letter, for example "warn" as 'W', and an empty level shows
        // as '?'.
        buffer.map { "${it.ts.takeLast(12)} ${it.level.firstOrNull()?.uppercaseChar() ?: '?'}/${it.cat} ${it.msg}" }
    }

    fun info(cat: String, msg: String, data: Map<String, String>? = null) = log("info", cat, msg, data)
    fun warn(cat: String, msg: String, data: Map<String, String>? = null) = log("warn", cat, msg, data)
    fun error(cat: String, msg: String, data: Map<String, String>? = null) = log("error", cat, msg, data)

    private fun log(level: String, cat: String, msg: String, data: Map<String, String>?) {
        // Data values are stored as JSON strings, and null data stays null.
        val entry = DebugLogEntry(
            ts = isoTimestamp(nowEpochMs()), level = level, cat = cat, msg = msg,
            data = data?.mapValues { JsonPrimitive(it.value) }?.let { JsonObject(it) },
        )
        synchronized(lock) {
            buffer.addLast(entry)
            // This cap applies whatever the collector state; while the collector is disabled,
            // probe and flush trim further to DISABLED_BUFFER_LIMIT.
            trimLocked(BUFFER_LIMIT)
        }
    }

    /** POST buffered entries. No-op unless enabled. The batch is taken out of
     *  the buffer before sending and re-queued if the send fails. */
    suspend fun flush() {
        val batch = synchronized(lock) {
            if (enabled != true) {
                // A disabled collector keeps only the recent tail; unknown leaves the buffer as is.
                if (enabled == false) trimLocked(DISABLED_BUFFER_LIMIT)
                // This return leaves flush() itself, since synchronized takes an inline lambda.
                return
            }
            // The flushing flag stops a timer flush and a stop() flush from posting at the same
            // time; the second caller returns without sending.
            if (flushing || buffer.isEmpty()) return
            flushing = true
            // The batch leaves the buffer under the lock, so entries logged during the send are
            // neither sent twice nor lost.
            buffer.toList().also { buffer.clear() }
        }
        try {
            val body = api.jsonBody(wireJson.encodeToString(DebugLogBatchRequest.serializer(), DebugLogBatchRequest(batch)))
            val res = api.execute("POST", "/api/v1/debug-log", body)
            wireJson.decodeFromString(DebugLogPostResponse.serializer(), res.body)
        } catch (t: Exception) {
            synchronized(lock) {
                // Re-queue in original order ahead of anything logged mid-flight.
                batch.asReversed().forEach { buffer.addFirst(it) }
                // If entries were logged during the send and the total passes BUFFER_LIMIT, the
                // oldest re-queued entries are dropped first.
                trimLocked(BUFFER_LIMIT)
            }
        } finally {
            // Cleared in finally so a failed or cancelled send never blocks later flushes.
            flushing = false
        }
    }

    /** Chain the previous handler and persist the buffer tail (plus a final
     *  crash entry with its stack) for the next launch to ship. No-op when no
     *  [crashFile] was given. Failures while persisting are ignored. */
    fun installCrashHandler() {
        val file = crashFile ?: return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, t ->
            runCatching {
                val entry = DebugLogEntry(
                    ts = isoTimestamp(nowEpochMs()),
                    level = "error",
                    cat = "bg",
                    msg = "crash: ${t.javaClass.name}: ${t.message}",
                    data = JsonObject(
                        mapOf(
                            "thread" to JsonPrimitive(thread.name),
                            "stack" to JsonPrimitive(t.stackTraceToString().take(CRASH_STACK_LIMIT)),
                        ),
                    ),
                )
                // The copy is taken under the lock; with 400 buffered, the file gets the newest 50
                // plus the crash entry, 51 in total.
                val tail = synchronized(lock) { buffer.toList().takeLast(CRASH_TAIL_LIMIT) }
                file.writeText(wireJson.encodeToString(ListSerializer(DebugLogEntry.serializer()), tail + entry))
            }
            // The previous handler still runs when persisting fails, because runCatching swallows
            // the failure.
            previous?.uncaughtException(thread, t)
        }
    }

    /** Load entries persisted by the crash handler into the buffer, then
     *  delete the file (also when it can't be read). */
    private fun loadCrashFile() {
        val file = crashFile ?: return
        if (!file.exists()) return
        runCatching {
            val entries = wireJson.decodeFromString(ListSerializer(DebugLogEntry.serializer()), file.readText())
            synchronized(lock) {
                entries.forEach { buffer.addLast(it) }
                trimLocked(BUFFER_LIMIT)
            }
        }
        // A corrupt file is deleted too, so it is not retried on every launch.
        file.delete()
    }

    /** Drop the oldest entries until at most [limit] remain. Caller holds [lock]. */
    private fun trimLocked(limit: Int) {
        while (buffer.size > limit) buffer.removeFirst()
    }

    companion object {
        /** Entries kept locally while the collector is disabled. */
        const val DISABLED_BUFFER_LIMIT = 50
        const val BUFFER_LIMIT = 400
        const val FLUSH_INTERVAL_MS = 5_000L

        /** Buffered entries written alongside the crash entry. */
        private const val CRASH_TAIL_LIMIT = 50

        /** Characters of the crash stack trace kept. */
        private const val CRASH_STACK_LIMIT = 4_000

        // Literal pattern with Locale.ROOT so the wire format never depends on
        // the device locale.
        private val isoMillis =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                .withZone(ZoneOffset.UTC)

        /** UTC `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` - millisecond resolution. */
        fun isoTimestamp(epochMs: Long): String = isoMillis.format(Instant.ofEpochMilli(epochMs))
    }
}
