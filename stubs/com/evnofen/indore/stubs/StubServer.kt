// Stand-in for the app's backend (accounts, tokens, profile, credits, workouts, rides, debug log, relay,
// Android release record), for Google sign-in and for Strava: none can be had here. It runs in memory
// on 127.0.0.1 and speaks the wire classes of core/wire (see shared/reference/backend-contract.md).
package com.evnofen.indore.stubs

import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.wire.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.StringReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * The stand-in backend server. Every account answers as unpaid (no credits, no subscription, no
 * entitlements, `canRide` false) until a test grants something through the stand-in-only methods.
 * [port] 0 picks a free port.
 */
class StubServer(private val port: Int = 0) {
    /** A stored ride: its list item, the FIT bytes and what was sent about it. */
    data class Ride(
        val item: RideListItemResponse,
        val clientRideId: String?,
        val fit: ByteArray,
        /** The multipart text fields as uploaded (empty for rides added by [addRide]). */
        val fields: Map<String, String> = emptyMap(),
        var feedback: String? = null,
        val events: MutableList<RideEventDto> = mutableListOf(),
        var telemetry: TrainerTelemetryRequest? = null,
    )

    private class Account(val email: String, var password: String? = null) {
        val id: String = UUID.randomUUID().toString()
        var profile = ProfileResponse()
        var credits = 0
        val entitlements = linkedSetOf<String>()
        val workouts = linkedMapOf<String, WorkoutResponse>()
        var pending: WorkoutResponse? = null
        val rides = linkedMapOf<String, Ride>()
        var debugEnabled = false
        val debugLog = mutableListOf<DebugLogEntry>()
        val stream = mutableListOf<JsonObject>()
        var strava = false
        var activeRide = false
    }

    private class Fail(val status: Int, message: String) : Exception(message)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json", val location: String? = null)

    private class Call(val params: List<String>, val query: Map<String, String>, val body: ByteArray, val user: Account?) {
        val a: Account get() = user!!
        inline fun <reified T> read(): T = wireJson.decodeFromString(String(body))
    }

    private class Route(val method: String, path: String, val auth: Boolean, val handle: Call.() -> Reply) {
        val regex = Regex(path.replace("*", "([^/]+)"))
    }

    private lateinit var server: HttpServer
    private val accounts = mutableMapOf<String, Account>()
    private val refreshTokens = mutableMapOf<String, Account>()
    private val stravaStates = mutableMapOf<String, Account>()
    private val claimTokens = mutableSetOf<String>()
    private var release: JsonObject? = null
    private val key = SecretKeySpec(UUID.randomUUID().toString().toByteArray(), "HmacSHA256")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** "http://127.0.0.1:PORT", without a trailing slash; valid after [start]. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Lifetime of the access tokens issued from now on, in seconds. */
    @Volatile var accessTokenTtlSeconds: Long = 3600

    /** When true, `POST /api/v1/rides` answers 500 (stand-in only, for tests). */
    @Volatile var failRideUploads: Boolean = false

    /** The Google account the stand-in sign-in page signs in as; created on first sign-in. */
    @Volatile var googleEmail: String = "rider@indore.test"

    /** Binds 127.0.0.1 and starts serving. */
    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex -> try { synchronized(this) { send(ex, dispatch(ex)) } } finally { ex.close() } }
        server.start()
        return this
    }

    /** Stops serving at once. */
    fun stop() = server.stop(0)

    /** Adds an account that can log in with [password] (stand-in only, for tests). */
    @Synchronized fun addAccount(email: String, password: String) { account(email).password = password }

    /** Credits the account (stand-in only, for tests). */
    @Synchronized fun grantCredits(email: String, credits: Int) { account(email).credits += credits }

    /** Creates a one-time claim token worth one credit (stand-in only, for tests). */
    @Synchronized fun createClaimToken(): String = UUID.randomUUID().toString().also { claimTokens += it }

    /** Adds an entitlement such as `ride_suggestions` (stand-in only, for tests). */
    @Synchronized fun grantEntitlement(email: String, entitlement: String) { account(email).entitlements += entitlement }

    /** Sets the record `GET /api/v1/android-releases/latest.json` answers with. */
    @Synchronized fun setAndroidRelease(versionName: String, versionCode: Long, apkUrl: String) {
        release = buildJsonObject { put("versionName", versionName); put("versionCode", versionCode); put("apkUrl", apkUrl) }
    }

    /** Sets or clears the workout the account has waiting to be ridden (stand-in only, for tests). */
    @Synchronized fun setPendingWorkout(email: String, workout: WorkoutResponse?) { account(email).pending = workout }

    /** Turns the debug-log collector on or off for the account (stand-in only, for tests). */
    @Synchronized fun setDebugLogEnabled(email: String, enabled: Boolean) { account(email).debugEnabled = enabled }

    /** The debug-log entries stored for the account, in arrival order. */
    @Synchronized fun debugLogEntries(email: String): List<DebugLogEntry> = account(email).debugLog.toList()

    /** The ride-stream messages received from the account, in arrival order. */
    @Synchronized fun rideStream(email: String): List<JsonObject> = account(email).stream.toList()

    /** The account's stored rides. */
    @Synchronized fun rides(email: String): List<Ride> = account(email).rides.values.toList()

    /** Stores a ride as if uploaded from another device; returns its id (stand-in only, for tests). */
    @Synchronized fun addRide(email: String, startedAt: String, duration: Int, fit: ByteArray): String {
        val id = UUID.randomUUID().toString()
        account(email).rides[id] = Ride(RideListItemResponse(id = id, startedAt = startedAt, duration = duration, createdAt = now()), null, fit)
        return id
    }

    /** Whether the account has linked Strava through the stand-in Strava page. */
    @Synchronized fun stravaConnected(email: String): Boolean = account(email).strava

    /** Whether the account has a ride registered through `PUT /api/v1/active-ride`. */
    @Synchronized fun activeRide(email: String): Boolean = account(email).activeRide

    private fun account(email: String) = accounts.getOrPut(email.lowercase()) { Account(email.lowercase()) }

    private fun now() = Instant.now().toString()

    private inline fun <reified T> json(value: T, status: Int = 200) = Reply(status, wireJson.encodeToString(value).toByteArray())

    private fun page(location: String) = Reply(302, ByteArray(0), "text/html", location)

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    private fun sign(s: String) = b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(s.toByteArray()))

    /** A JWT-shaped access token (HS256 over header.payload, `sub` and `exp` claims) plus a new refresh token. */
    private fun issue(a: Account): TokenPairResponse {
        val claims = buildJsonObject {
            put("sub", a.id); put("email", a.email); put("jti", UUID.randomUUID().toString())
            put("exp", Instant.now().epochSecond + accessTokenTtlSeconds)
        }
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray())
        return TokenPairResponse("$head.${sign(head)}", UUID.randomUUID().toString().also { refreshTokens[it] = a })
    }

    private fun bearer(header: String?): Account {
        val parts = header?.removePrefix("Bearer ")?.split(".") ?: throw Fail(401, "Missing bearer token")
        val valid = parts.size == 3 && MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())
        val claims = if (valid) Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject else null
        if (claims == null || claims["exp"]!!.jsonPrimitive.long <= Instant.now().epochSecond) throw Fail(401, "Invalid or expired token")
        return accounts.values.firstOrNull { it.id == claims["sub"]!!.jsonPrimitive.content } ?: throw Fail(401, "Unknown user")
    }

    private fun dispatch(ex: HttpExchange): Reply = try {
        val body = ex.requestBody.readBytes()
        val path = ex.requestURI.path
        val route = routes.firstOrNull { it.method == ex.requestMethod && it.regex.matches(path) } ?: throw Fail(404, "Not found")
        val query = ex.requestURI.rawQuery?.split("&")?.associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8) }.orEmpty()
        val user = if (route.auth) bearer(ex.requestHeaders.getFirst("Authorization")) else null
        route.handle(Call(route.regex.matchEntire(path)!!.groupValues.drop(1), query, body, user))
    } catch (e: Fail) {
        json(ApiErrorResponse(e.message!!), e.status)
    } catch (e: Exception) {
        if (e is SerializationException || e is IllegalArgumentException || e is SAXException) json(ApiErrorResponse("Bad request", e.message), 400)
        else json(ApiErrorResponse("Server error", e.toString()), 500)
    }

    private fun send(ex: HttpExchange, r: Reply) {
        ex.responseHeaders.add("Content-Type", r.type)
        r.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
    }

    /** The account's profile with the server-owned credit and entitlement fields filled in. */
    private fun profileOf(a: Account) = a.profile.copy(
        entitlements = a.entitlements.toList(), spendableCredits = a.credits, subscriptionActive = false, canRide = a.credits > 0,
    )

    private fun ride(c: Call) = c.a.rides[c.params[0]] ?: throw Fail(404, "Ride not found")

    private val routes: List<Route> = listOf(
        // Accounts and tokens (no bearer).
        Route("POST", "/api/v1/auth/login", auth = false) {
            val req = read<JsonObject>()
            val a = accounts[req["email"]?.jsonPrimitive?.content?.lowercase()]
            if (a?.password == null || a.password != req["password"]?.jsonPrimitive?.content) throw Fail(401, "Invalid email or password")
            val pair = issue(a)
            json(buildJsonObject {
                put("accessToken", pair.accessToken); put("refreshToken", pair.refreshToken)
                putJsonObject("user") { put("id", a.id); put("email", a.email) }
            })
        },
        Route("POST", "/api/v1/auth/refresh", auth = false) {
            val a = refreshTokens.remove(read<RefreshRequest>().refreshToken) ?: throw Fail(401, "Invalid refresh token")
            json(issue(a))
        },
        // Google sign-in: the URL of the stand-in consent page, which signs in as [googleEmail].
        Route("GET", "/api/v1/auth/google", auth = false) { json(AuthUrlResponse("$baseUrl/stub/google")) },
        Route("GET", "/stub/google", auth = false) {
            // This redirects straight to the app's deep link with fresh tokens, with no account
            // chooser or consent step, unlike Google's sign-in page, which waits for the user to
            // choose and agree.
            val a = account(googleEmail)
            val pair = issue(a)
            page("indore://auth/callback?accessToken=${enc(pair.accessToken)}&refreshToken=${enc(pair.refreshToken)}&email=${enc(a.email)}")
        },
        // Strava: the URL of the stand-in authorisation page, tied to the account by a one-time state.
        Route("GET", "/api/v1/strava/connect", auth = true) {
            json(StravaConnectResponse("$baseUrl/stub/strava?state=" + UUID.randomUUID().toString().also { stravaStates[it] = a }))
        },
        Route("GET", "/stub/strava", auth = false) {
            // Strava's authorisation page waits for the athlete to approve access. This one links
            // the account at once on any GET with a known state and redirects without asking.
            val a = stravaStates.remove(query["state"])
            a?.strava = true
            page("indore://strava/callback?connected=${a != null}")
        },
        Route("GET", "/api/v1/strava/status", auth = true) { json(StravaStatusResponse(connected = a.strava, canReadActivities = a.strava)) },
        Route("DELETE", "/api/v1/strava/connection", auth = true) { a.strava = false; json(OkResponse()) },
        Route("POST", "/api/v1/strava/upload/*", auth = true) { ride(this); json(StravaUploadQueuedResponse(queued = a.strava)) },
        // Profile, identity, credits.
        Route("GET", "/api/v1/profile", auth = true) { json(profileOf(a)) },
        Route("PUT", "/api/v1/profile", auth = true) {
            // Sparse: the update's absent fields are left out of its JSON, so they overlay nothing.
            val update = wireJson.encodeToJsonElement(read<ProfileUpdateRequest>()).jsonObject
            a.profile = wireJson.decodeFromJsonElement(JsonObject(wireJson.encodeToJsonElement(a.profile).jsonObject + update))
            json(profileOf(a))
        },
        Route("GET", "/api/v1/me", auth = true) { json(MeResponse(a.email)) },
        Route("GET", "/api/v1/credits", auth = true) {
            json(CreditsResponse(spendableCredits = a.credits, shareableCredits = 0, buckets = CreditBuckets(personal = a.credits), subscriptionActive = false))
        },
        Route("POST", "/api/v1/claim/*", auth = true) {
            if (!claimTokens.remove(params[0])) throw Fail(404, "Claim link not found or already used")
            a.credits += 1
            json(ClaimResponse(ok = true, status = "claimed", spendableCredits = a.credits, shareableCredits = 0))
        },
        // Workouts and sessions.
        Route("GET", "/api/v1/workouts", auth = true) { json(a.workouts.values.toList()) },
        Route("GET", "/api/v1/workouts/*", auth = true) { json(a.workouts[params[0]] ?: throw Fail(404, "Workout not found")) },
        Route("POST", "/api/v1/workouts", auth = true) {
            val r = read<CreateWorkoutRequest>()
            json(save(a, r.name, r.description, r.intervals, r.source))
        },
        Route("DELETE", "/api/v1/workouts/*", auth = true) { a.workouts.remove(params[0]) ?: throw Fail(404, "Workout not found"); json(OkResponse()) },
        Route("POST", "/api/v1/workouts/generate", auth = true) { json(generate(read<GenerateWorkoutRequest>().description)) },
        Route("POST", "/api/v1/sessions/suggest", auth = true) {
            if ("ride_suggestions" !in a.entitlements) throw Fail(403, "Ride suggestions need the ride_suggestions entitlement")
            json(suggest(read()))
        },
        Route("GET", "/api/v1/daily-sessions", auth = true) {
            json(DailySessionsResponse(DAILY.map { generate(it) }.map {
                DailySessionDto(it.name!!, it.description, it.intervals!!, it.intervalDescriptions, it.totalDuration)
            }))
        },
        Route("POST", "/api/v1/workouts/import-zwo", auth = true) { json(importZwo(a, read<ImportZwoRequest>().xml)) },
        Route("GET", "/api/v1/pending-workout", auth = true) {
            val w = a.pending
            json(PendingWorkoutResponse(pending = w != null, workoutId = w?.id, workoutName = w?.name, intervals = w?.intervals))
        },
        Route("DELETE", "/api/v1/pending-workout", auth = true) { a.pending = null; json(OkResponse()) },
        // Rides.
        Route("POST", "/api/v1/rides", auth = true) { upload(this) },
        Route("GET", "/api/v1/rides", auth = true) { json(a.rides.values.map { it.item }.sortedByDescending { it.startedAt }) },
        Route("GET", "/api/v1/rides/*/fit", auth = true) { Reply(200, ride(this).fit, "application/octet-stream") },
        Route("POST", "/api/v1/rides/*/feedback", auth = true) {
            val f = read<RideFeedbackRequest>().feedback
            if (f !in listOf("easy", "just_right", "hard", "brutal")) throw Fail(400, "Unknown feedback: $f")
            ride(this).feedback = f
            json(OkResponse())
        },
        Route("POST", "/api/v1/rides/*/analyze", auth = true) {
            // Stand-in for the AI summary: written from the stored ride's numbers.
            val r = ride(this)
            val item = r.item.copy(description = summary(r.item))
            a.rides[item.id] = r.copy(item = item)
            json(item)
        },
        Route("POST", "/api/v1/rides/*/events", auth = true) { ride(this).events += read<RideEventsBatchRequest>().events; json(OkResponse()) },
        Route("POST", "/api/v1/rides/*/telemetry", auth = true) { ride(this).telemetry = read(); json(OkResponse()) },
        Route("DELETE", "/api/v1/rides/*", auth = true) { a.rides.remove(params[0]) ?: throw Fail(404, "Ride not found"); json(OkResponse()) },
        Route("PUT", "/api/v1/active-ride", auth = true) { read<ActiveRideRegistration>(); a.activeRide = true; json(ActiveRideAck(true)) },
        Route("DELETE", "/api/v1/active-ride", auth = true) { a.activeRide = false; json(ActiveRideAck(false)) },
        // Debug log and relay.
        Route("GET", "/api/v1/debug-log", auth = true) {
            json(DebugLogGetResponse(a.debugEnabled, a.debugLog.takeLast(query["last"]?.toInt() ?: a.debugLog.size)))
        },
        Route("POST", "/api/v1/debug-log", auth = true) {
            val entries = read<DebugLogBatchRequest>().entries
            if (a.debugEnabled) a.debugLog += entries
            json(DebugLogPostResponse(stored = a.debugEnabled))
        },
        Route("PUT", "/api/v1/debug-log", auth = true) {
            a.debugEnabled = read<DebugLogToggleRequest>().enabled
            json(DebugLogGetResponse(a.debugEnabled))
        },
        Route("POST", "/api/v1/ride-stream", auth = true) { a.stream += read<JsonObject>(); json(OkResponse()) },
        // The update check's release record (no bearer).
        Route("GET", "/api/v1/android-releases/latest.json", auth = false) { json(release ?: throw Fail(404, "No release")) },
    )

    private fun save(a: Account, name: String, description: String?, intervals: List<WorkoutIntervalDto>, source: String?): WorkoutResponse {
        val w = WorkoutResponse(UUID.randomUUID().toString(), name, description, intervals, intervals.sumOf { it.durationSeconds }, now(), source)
        a.workouts[w.id] = w
        return w
    }

    /** Multipart `POST /api/v1/rides`: keeps the FIT part, answers a repeat `clientRideId` with the ride it made. */
    private fun upload(c: Call): Reply {
        if (failRideUploads) throw Fail(500, "Upload failed (stand-in)")
        val parts = multipart(c.body)
        val f = parts.mapValues { String(it.value.toByteArray(Charsets.ISO_8859_1)) }
        val clientRideId = f["clientRideId"] ?: throw Fail(400, "clientRideId missing")
        val fit = parts["fitFile"]?.toByteArray(Charsets.ISO_8859_1) ?: throw Fail(400, "fitFile missing")
        c.a.rides.values.firstOrNull { it.clientRideId == clientRideId }?.let { return json(response(it.item, idempotent = true)) }
        val id = UUID.randomUUID().toString()
        val base = RideListItemResponse(
            id = id, startedAt = f["startedAt"] ?: throw Fail(400, "startedAt missing"),
            duration = f["duration"]?.toInt() ?: throw Fail(400, "duration missing"),
            avgPower = f["avgPower"]?.toInt(), maxPower = f["maxPower"]?.toInt(), normalizedPower = f["normalizedPower"]?.toInt(),
            tss = f["tss"]?.toDouble(), avgHr = f["avgHr"]?.toInt(), avgCadence = f["avgCadence"]?.toInt(), kilojoules = f["kilojoules"]?.toInt(),
            label = f["workoutName"], trainerName = f["trainerName"], powerMeterName = f["powerMeterName"], createdAt = now(),
        )
        val item = base.copy(description = summary(base))
        c.a.rides[id] = Ride(item, clientRideId, fit, f)
        return json(response(item, idempotent = false))
    }

    private fun response(r: RideListItemResponse, idempotent: Boolean) = RideUploadResponse(
        id = r.id, duration = r.duration, avgPower = r.avgPower, maxPower = r.maxPower, normalizedPower = r.normalizedPower, tss = r.tss,
        avgHr = r.avgHr, avgCadence = r.avgCadence, kilojoules = r.kilojoules, description = r.description, startedAt = r.startedAt,
        createdAt = r.createdAt, idempotent = idempotent,
    )

    /** Parts of a multipart/form-data body by name, each as ISO-8859-1 text (one char per byte). */
    private fun multipart(body: ByteArray): Map<String, String> {
        val text = String(body, Charsets.ISO_8859_1)
        val boundary = text.substringBefore("\r\n")
        return text.split(boundary).drop(1).filter { it.startsWith("\r\n") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1] to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
    }

    private fun summary(r: RideListItemResponse): String =
        "${r.duration / 60} min" + (r.avgPower?.let { ", $it W average" } ?: "") + (r.maxPower?.let { ", $it W max" } ?: "") +
            (r.avgHr?.let { ", $it bpm" } ?: "") + (r.kilojoules?.let { ", $it kJ" } ?: "") + "."

    /**
     * Stand-in for the AI workout writer: reads "NxD min" repeats, a rest, a total length, a percentage
     * and intensity words from [text]; answers "clarification" when none of them is there.
     */
    private fun generate(text: String): GeneratedWorkoutResponse {
        var t = text.lowercase()
        fun take(re: String): MatchResult? = Regex(re).find(t)?.also { t = t.removeRange(it.range) }
        fun secs(n: String, unit: String) = n.toInt() * if (unit.startsWith("s")) 1 else if (unit.startsWith("h")) 3600 else 60
        val reps = take("""(\d+)\s*[x×]\s*(\d+)\s*(s|sec|h|m)?""")
        val rest = take("""(\d+)\s*(s|sec|m)\w*\s+(rest|recovery|off|easy)""")
        val total = take("""(\d+)\s*(h|hr|hour|m|min)\w*""")
        val pct = take("""(\d{2,3})\s*%""")?.groupValues?.get(1)?.toDouble() ?: WORDS.entries.firstOrNull { it.key in t }?.value
        if (reps == null && total == null && pct == null) return GeneratedWorkoutResponse(
            type = GeneratedWorkoutResponse.TYPE_CLARIFICATION, refinedPrompt = text.trim(),
            why = "Nothing to build from: say how long or how hard, e.g. \"45 min sweet spot\" or \"5x3 min at 110%\".",
        )
        fun iv(s: Int, a: Double, b: Double, label: String) =
            WorkoutIntervalDto(if (a == b) IntervalType.STEADY else IntervalType.RAMP, s, a, b, label)
        val main = if (reps != null) {
            val (n, d, unit) = reps.destructured
            val work = secs(d, unit.ifEmpty { "m" })
            val off = rest?.let { secs(it.groupValues[1], it.groupValues[2]) } ?: work
            (1..n.toInt()).flatMap { i ->
                listOfNotNull(iv(work, pct ?: 105.0, pct ?: 105.0, "Interval $i/$n"), if (i < n.toInt()) iv(off, 50.0, 50.0, "Recovery") else null)
            }
        } else {
            val p = pct ?: 70.0
            listOf(iv(maxOf((total?.let { secs(it.groupValues[1], it.groupValues[2]) } ?: 3600) - 900, 300), p, p, "Main set"))
        }
        val intervals = listOf(iv(600, 45.0, 75.0, "Warm-up")) + main + iv(300, 65.0, 40.0, "Cool-down")
        return GeneratedWorkoutResponse(
            type = GeneratedWorkoutResponse.TYPE_WORKOUT, name = text.trim().take(40).replaceFirstChar { it.uppercase() }, description = text.trim(),
            intervals = intervals, totalDuration = intervals.sumOf { it.durationSeconds },
            intervalDescriptions = intervals.map {
                "${it.label}: ${it.durationSeconds / 60} min at ${it.powerStartPct.toInt()}" + (if (it.powerEndPct != it.powerStartPct) "–${it.powerEndPct.toInt()}%" else "%")
            },
            refinedPrompt = text.trim(), why = "Built from the numbers and words in your description.",
        )
    }

    /** Stand-in for the AI suggestion: a flavor's set sized to [SuggestSessionRequest.minutes], scaled by feel. */
    private fun suggest(r: SuggestSessionRequest): GeneratedWorkoutResponse {
        val scale = mapOf("fresh" to 1.03, "heavy" to 0.95, "wrecked" to 0.9)[r.feel] ?: 1.0
        fun p(x: Int) = Math.round(x * scale)
        val flavor = if (r.flavor == "surprise") listOf("easy", "long_steady", "threshold", "hard")[r.minutes % 4] else r.flavor
        val sets = maxOf((r.minutes - 15) / 15, 1)
        val text = when (flavor) {
            "threshold" -> "${sets}x10 min at ${p(100)}% 5 min rest"
            "hard" -> "${sets * 2}x4 min at ${p(112)}% 4 min rest"
            "easy" -> "${r.minutes} min at ${p(60)}%"
            else -> "${r.minutes} min at ${p(72)}%"
        }
        return generate(text).copy(why = "A $flavor session of about ${r.minutes} min for feeling ${r.feel}.")
    }

    /** ZWO import: each element of `<workout>` becomes intervals (IntervalsT repeats on/off pairs); powers are FTP fractions. */
    private fun importZwo(a: Account, xml: String): WorkoutResponse {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        fun text(tag: String) = doc.getElementsByTagName(tag).item(0)?.textContent?.trim()?.ifEmpty { null }
        val nodes = doc.getElementsByTagName("workout").item(0)?.childNodes ?: throw Fail(400, "No <workout> element")
        val out = mutableListOf<WorkoutIntervalDto>()
        for (i in 0 until nodes.length) {
            val e = nodes.item(i) as? Element ?: continue
            fun num(n: String) = e.getAttribute(n).toDoubleOrNull()
            fun iv(d: String, lo: String, hi: String, label: String?): WorkoutIntervalDto {
                val a0 = Math.round((num(lo) ?: 0.5) * 1000) / 10.0
                val b0 = Math.round((num(hi) ?: num(lo) ?: 0.5) * 1000) / 10.0
                val s = num(d)?.toInt() ?: throw Fail(400, "${e.tagName} without $d")
                return WorkoutIntervalDto(if (a0 == b0) IntervalType.STEADY else IntervalType.RAMP, s, a0, b0, label)
            }
            when (e.tagName) {
                "IntervalsT" -> repeat(num("Repeat")?.toInt() ?: 1) {
                    out += iv("OnDuration", "OnPower", "OnPower", "On"); out += iv("OffDuration", "OffPower", "OffPower", "Off")
                }
                "SteadyState", "FreeRide" -> out += iv("Duration", "Power", "Power", null)
                "Warmup" -> out += iv("Duration", "PowerLow", "PowerHigh", "Warm-up")
                "Cooldown" -> out += iv("Duration", "PowerLow", "PowerHigh", "Cool-down")
                "Ramp" -> out += iv("Duration", "PowerLow", "PowerHigh", null)
            }
        }
        if (out.isEmpty()) throw Fail(400, "No intervals in the workout")
        return save(a, text("name") ?: "Imported workout", text("description"), out, "zwo")
    }

    private companion object {
        val WORDS = linkedMapOf(
            "recovery" to 50.0, "easy" to 60.0, "endurance" to 65.0, "steady" to 72.0, "tempo" to 80.0, "sweet spot" to 90.0,
            "threshold" to 100.0, "ftp" to 100.0, "vo2" to 115.0, "hard" to 105.0, "anaerobic" to 130.0, "sprint" to 150.0,
        )
        val DAILY = listOf("60 min endurance", "4x8 min at 105% 4 min rest", "45 min sweet spot")
    }
}

/** Starts the stand-in alone: `[port] [demo]`; "demo" adds demo@indore.test / demo. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toIntOrNull() ?: 8787).start()
    if ("demo" in args) server.addAccount("demo@indore.test", "demo")
    println("Stand-in server at ${server.baseUrl}")
    Thread.currentThread().join()
}
