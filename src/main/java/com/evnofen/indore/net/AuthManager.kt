package com.evnofen.indore.net

import com.evnofen.indore.core.wire.ApiErrorResponse
import com.evnofen.indore.core.wire.AuthUrlResponse
import com.evnofen.indore.core.wire.RefreshRequest
import com.evnofen.indore.core.wire.TokenPairResponse
import com.evnofen.indore.core.wire.wireJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the in-memory tokens (authoritative) + persists to the token store, does proactive +
 * lazy refresh with refresh-coalescing, builds the Google auth URL, and exposes
 * [isLoggedIn] / [userEmail] / [currentUserId].
 *
 * Refresh discipline:
 *  - Proactive refresh (foreground) fires INSIDE the expiry window, not at it: a near-tick at
 *    < [PROACTIVE_MARGIN_SECONDS] headroom, then paced by [PROACTIVE_RETRY_FLOOR_MS].
 *  - Expiry = decoded `exp` minus [EXPIRY_GUARD_SECONDS].
 *  - [refreshTokenIfExpiringSoon] NEVER clears tokens.
 *  - Concurrent waiters coalesce on ONE in-flight `/auth/refresh` call.
 */
class AuthManager(
    private val store: TokenStore,
    /** HTTP client for the one-off auth calls. */
    internal val http: OkHttpClient = OkHttpClient(),
    private val baseUrl: suspend () -> String = { "https://api.backend.example" },
    private val clientVersion: String = "dev",
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) {
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _userEmail = MutableStateFlow<String?>(null)
    val userEmail: StateFlow<String?> = _userEmail.asStateFlow()

    private val refreshLock = Any()

    @Volatile private var cachedAccessToken: String? = null
    @Volatile private var cachedRefreshToken: String? = null
    @Volatile private var cachedAccessExpiry: Long? = null

    // Read and written only while holding refreshLock.
    private var refreshInFlight: Deferred<String?>? = null

    /** Set when a token persist to the store failed; cleared on the next successful persist. */
    @Volatile private var needsPersist: Boolean = false

    /** Optional structured logger. */
    var debugLog: DebugLogClient? = null

    init {
        // Hydrate in-memory mirrors from the store. Does NOT probe connectivity (signed-in state
        // is presumed valid; expiry/refresh resolves the real state).
        store.read()?.let { tokens ->
            cachedAccessToken = tokens.accessToken
            cachedRefreshToken = tokens.refreshToken
            // An unreadable expiry gives null. The proactive tick then skips, and the first
            // getValidToken refreshes.
            cachedAccessExpiry = Jwt.expiryEpochSeconds(tokens.accessToken)
            _userEmail.value = tokens.email
            // A stored session counts as signed in even when its access token has already expired.
            _isLoggedIn.value = true
        }
    }

    /** The signed-in rider's id, or null when signed out. */
    val currentUserId: String?
        get() = cachedAccessToken?.let { Jwt.userId(it) }

    /** Returns a valid access token, refreshing lazily (coalesced) if expired; null on hard fail. */
    suspend fun getValidToken(): String? {
        // While signed out this returns null without any network call.
        val token = cachedAccessToken ?: return null
        if (!isExpired(token)) return token
        return coalescedRefresh()
    }

    /**
     * Proactive tick: refreshes once the token is close to expiry, paced by
     * [PROACTIVE_RETRY_FLOOR_MS]. A no-op while signed out; retries a pending token persist
     * regardless.
     */
    fun refreshTokenIfExpiringSoon() {
        // This runs before the signed-in check, so a pending persist is retried even when the tick
        // does nothing else.
        retryPersistIfNeeded()
        if (!_isLoggedIn.value) return
        val expiry = cachedAccessExpiry ?: return
        // Headroom is in whole seconds. With exp = now + 120, remaining is 120 < 180, so the tick
        // fires. isExpired only trips below 60 s of headroom, so roughly four paced attempts (180,
        // 150, 120, 90 s) fit before callers fall back to the lazy refresh.
        val remaining = expiry - nowEpochMs() / 1000
        if (remaining >= PROACTIVE_MARGIN_SECONDS) return
        val last = lastProactiveAttemptMs
        if (last != null && nowEpochMs() - last < PROACTIVE_RETRY_FLOOR_MS) return
        // The attempt is stamped before the refresh launches, so a failed refresh still waits out
        // the floor.
        lastProactiveAttemptMs = nowEpochMs()
        refreshTask() // fire-and-forget; coalesces with any in-flight refresh
    }

    @Volatile private var lastProactiveAttemptMs: Long? = null

    /** Forced refresh, coalesced. */
    suspend fun forceRefresh(): String? = coalescedRefresh()

    // ---- Google OAuth login --------------------------------------

    /** Asks the backend to build the Google OAuth URL. */
    suspend fun buildGoogleAuthUrl(): String {
        val json = rawGetJson<AuthUrlResponse>("/api/v1/auth/google?platform=ios")
        return json.url
    }

    /**
     * Password login. POSTs `{email,password}` → `{accessToken,refreshToken,user:{email}}` and
     * routes through the same token-persistence point as the OAuth callback
     * ([handleLoginCallback]). Throws [ApiException] on a response code >= 400 so the caller can
     * show the message.
     */
    suspend fun loginWithPassword(
        email: String,
        password: String,
    ) {
        val body = wireJson.encodeToString(LoginRequest(email = email, password = password))
        val json = rawPostJson<LoginResponse>("/api/v1/auth/login", body)
        handleLoginCallback(
            AuthCallback.Login(
                accessToken = json.accessToken,
                refreshToken = json.refreshToken,
                email = json.user?.email ?: email,
            ),
        )
    }

    /** Completes OAuth/password login: in-memory first, then persist. */
    fun handleLoginCallback(callback: AuthCallback.Login) {
        // Memory is updated before the store, so a failed save still leaves a working session.
        // needsPersist then drives the retry. The flags flip last, so observers of isLoggedIn
        // already find tokens in place.
        cachedAccessToken = callback.accessToken
        cachedRefreshToken = callback.refreshToken
        cachedAccessExpiry = Jwt.expiryEpochSeconds(callback.accessToken)
        persist(callback.accessToken, callback.refreshToken, callback.email)
        _userEmail.value = callback.email
        _isLoggedIn.value = true
    }

    fun logout() {
        store.clear()
        cachedAccessToken = null
        cachedRefreshToken = null
        cachedAccessExpiry = null
        // This drops any pending persist retry so the cleared store is not written again.
        needsPersist = false
        _isLoggedIn.value = false
        _userEmail.value = null
    }

    // ---- Internals ----------------------------------------------------------

    private fun isExpired(token: String): Boolean {
        // The cached expiry is reused only when this is the very same token instance as the cache.
        // Any other string is decoded again.
        val exp = if (token === cachedAccessToken) cachedAccessExpiry else Jwt.expiryEpochSeconds(token)
        val now = nowEpochMs() / 1000
        // With no readable expiry, treat the token as expired.
        return exp == null || now > exp - EXPIRY_GUARD_SECONDS
    }

    private suspend fun coalescedRefresh(): String? = refreshTask().await()

    // Coalescing happens here, under refreshLock. The finally block needs the same lock to clear
    // refreshInFlight, so even if doRefresh finishes at once, the clear waits until `.also` has
    // stored the deferred and cannot be overwritten with a finished task. Once cleared, the next
    // caller starts a fresh /auth/refresh.
    private fun refreshTask(): Deferred<String?> =
        synchronized(refreshLock) {
            refreshInFlight ?: scope.async {
                try {
                    doRefresh()
                } finally {
                    synchronized(refreshLock) { refreshInFlight = null }
                }
            }.also { refreshInFlight = it }
        }

    private suspend fun doRefresh(): String? {
        val rt = cachedRefreshToken ?: run {
            debugLog?.error(DEBUG_CAT_AUTH, "refresh: no refreshToken")
            return null
        }
        val body = wireJson.encodeToString(RefreshRequest(rt))
        return try {
            val pair = rawPostJson<TokenPairResponse>("/api/v1/auth/refresh", body)
            // A logout or a new sign-in while the call ran replaced the refresh token; the answer
            // is dropped so it cannot bring the old session back.
            if (cachedRefreshToken != rt) return cachedAccessToken
            cachedAccessToken = pair.accessToken
            cachedRefreshToken = pair.refreshToken
            cachedAccessExpiry = Jwt.expiryEpochSeconds(pair.accessToken)
            // The refresh response carries no email, so the one already shown is kept.
            persist(pair.accessToken, pair.refreshToken, _userEmail.value)
            debugLog?.info(DEBUG_CAT_AUTH, "refresh ok")
            pair.accessToken
        } catch (e: Exception) {
            debugLog?.error(
                DEBUG_CAT_AUTH,
                "refresh failed",
                mapOf("error" to (e.message ?: e.javaClass.simpleName)),
            )
            null
        }
    }

    private fun persist(
        access: String,
        refresh: String,
        email: String?,
    ) {
        val ok = store.save(StoredTokens(access, refresh, email))
        // needsPersist reflects only the most recent save.
        needsPersist = !ok
        if (!ok) debugLog?.warn(DEBUG_CAT_AUTH, "token persist failed; will retry")
    }

    /** Retries a pending token persist once a healthy cached token exists. */
    private fun retryPersistIfNeeded() {
        if (!needsPersist) return
        val access = cachedAccessToken ?: return
        val refresh = cachedRefreshToken ?: return
        persist(access, refresh, _userEmail.value)
        if (!needsPersist) debugLog?.info(DEBUG_CAT_AUTH, "token persist retry ok")
    }

    // ---- Raw JSON helpers for the auth calls ----

    private suspend inline fun <reified T> rawGetJson(path: String): T =
        raw(Request.Builder().url("${baseUrl()}$path").get())

    private suspend inline fun <reified T> rawPostJson(
        path: String,
        json: String,
    ): T = raw(Request.Builder().url("${baseUrl()}$path").post(json.toRequestBody(ApiClient.JSON_MEDIA_TYPE)))

    private suspend inline fun <reified T> raw(builder: Request.Builder): T {
        val req = builder.header("X-Client", ApiConfig.xClientValue(clientVersion)).build()
        val (code, body) =
            withContext(Dispatchers.IO) {
                // The body is read before the response closes. A missing body becomes "", which
                // fails to decode on a success code.
                http.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
            }
        if (code >= 400) {
            // If the error body cannot be parsed, the generic message is used, so an ApiException
            // is thrown either way.
            val msg = runCatching { wireJson.decodeFromString<ApiErrorResponse>(body).error }.getOrNull()
            throw ApiException(code, msg ?: "Request failed")
        }
        return wireJson.decodeFromString(body)
    }

    companion object {
        /** Seconds inside the cached exp we treat as expired. */
        const val EXPIRY_GUARD_SECONDS = 60L

        /** Seconds of headroom before expiry below which the proactive tick fires. */
        const val PROACTIVE_MARGIN_SECONDS = 180L

        /** Floor between proactive near-tick attempts. */
        const val PROACTIVE_RETRY_FLOOR_MS = 30_000L

        private const val DEBUG_CAT_AUTH = "auth"
    }

    @Serializable
    private data class LoginRequest(
        val email: String,
        val password: String,
    )

    @Serializable
    private data class LoginResponse(
        val accessToken: String,
        val refreshToken: String,
        val user: LoginUser? = null,
    )

    @Serializable
    private data class LoginUser(
        val id: String? = null,
        val email: String? = null,
    )
}
