/*
 * Runs AuthManager, ApiClient and DebugLogClient against a StubServer holding one account.
 * Password login stores tokens, and a rejected access token makes the client refresh once and
 * retry. A logout that races a refresh must win, and failed calls surface the server's status and
 * message as ApiException. The DebugLogClient is attached to AuthManager and buffers entries. It
 * posts them after probe and flush when the server enables logging, and on a crash writes a file
 * that the next client instance picks up.
 */
package com.evnofen.indore.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.core.wire.MeResponse
import com.evnofen.indore.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, refresh, API errors and the debug log against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NetServerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created and seeded for each test instance, and stopped after each test.
     */
    private val server = StubServer().start().apply { addAccount(EMAIL, "pw") }

    // Wired as AppGraph wires them: one OkHttpClient, the app's token store, the debug log attached.
    private val http = OkHttpClient()
    private val version = ApiConfig.versionName(ctx)
    private val auth = AuthManager(store = KeystoreTokenStore(ctx), http = http, baseUrl = { server.baseUrl }, clientVersion = version)
    private val api = ApiClient(http = http, baseUrl = { server.baseUrl }, clientVersion = version, auth = auth)
    private val crashFile = File(ctx.filesDir, "crash-log.json")
    /**
     * Attached to auth so that its refresh steps land in the debug buffer, which one test counts.
     */
    private val debugLog = DebugLogClient(api, crashFile = crashFile).also { auth.debugLog = it }

    @After fun stop() = server.stop()

    @Test
    fun passwordLoginStoresTokens() = runBlocking {
        auth.loginWithPassword(EMAIL, "pw")
        assertEquals(EMAIL, KeystoreTokenStore(ctx).read()?.email)
        assertEquals(EMAIL, api.getJson<MeResponse>("/api/v1/me").email)
    }

    @Test
    fun rejectedTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        auth.loginWithPassword(EMAIL, "pw")
        val stored = KeystoreTokenStore(ctx).read()!!
        // Its exp still looks fine to the client, but the server no longer accepts it: a 401.
        auth.handleLoginCallback(AuthCallback.Login(stored.accessToken + "x", stored.refreshToken, EMAIL))
        assertEquals(EMAIL, api.getJson<MeResponse>("/api/v1/me").email)
        // Exactly one refresh line: the retried call succeeded without a second refresh.
        assertEquals(1, debugLog.bufferSnapshot().count { it.endsWith("auth refresh ok") })
        // The refreshed token is the one persisted, not only the one held in memory.
        assertEquals(auth.getValidToken(), KeystoreTokenStore(ctx).read()?.accessToken)
    }

    @Test
    fun logoutDuringARefreshStaysSignedOut() = runBlocking {
        // lateinit, because the interceptor below calls logout on the manager built with that
        // client.
        lateinit var signingOut: AuthManager
        // The logout runs after the refresh response arrives but before the manager handles it, so
        // the new tokens must not be stored.
        val slow = http.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request()).also { if (chain.request().url.encodedPath.endsWith("/refresh")) signingOut.logout() }
        }.build()
        signingOut = AuthManager(store = KeystoreTokenStore(ctx), http = slow, baseUrl = { server.baseUrl }, clientVersion = version)
        signingOut.loginWithPassword(EMAIL, "pw")
        signingOut.forceRefresh()
        assertFalse(signingOut.isLoggedIn.value)
        assertEquals(null, KeystoreTokenStore(ctx).read())
        assertEquals(null, signingOut.getValidToken())
    }

    @Test
    fun errorsCarryTheServersMessage() = runBlocking {
        auth.loginWithPassword(EMAIL, "pw")
        val e404 = runCatching { api.execute("GET", "/api/v1/workouts/none") }.exceptionOrNull() as ApiException
        assertEquals(404 to "Workout not found", e404.status to e404.message)
        val token = KeystoreTokenStore(ctx).read()!!.accessToken
        // A broken access token is paired with an unknown refresh token. The refresh fails, and
        // the caller gets the 401 with the server's message.
        auth.handleLoginCallback(AuthCallback.Login(token + "x", "no-such-refresh", EMAIL))
        val e401 = runCatching { api.execute("GET", "/api/v1/me") }.exceptionOrNull() as ApiException
        assertEquals(401 to "Invalid or expired token", e401.status to e401.message)
    }

    @Test
    fun entriesArePostedInABatchWhileEnabled() = runBlocking {
        auth.loginWithPassword(EMAIL, "pw")
        server.setDebugLogEnabled(EMAIL, true)
        debugLog.info("ride", "one")
        debugLog.warn("ride", "two")
        // probe checks that logging is enabled; flush then sends both entries and empties the
        // buffer.
        debugLog.probe()
        debugLog.flush()
        assertEquals(listOf("one", "two"), server.debugLogEntries(EMAIL).map { it.msg })
        assertTrue(debugLog.bufferSnapshot().isEmpty())
    }

    @Test
    fun crashFileIsSentOnTheNextStart() = runBlocking {
        auth.loginWithPassword(EMAIL, "pw")
        server.setDebugLogEnabled(EMAIL, true)
        debugLog.info("ride", "before the crash")
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // Cleared before install and restored in finally. This way the handler invoked below is
        // the one installCrashHandler set, and later tests keep the original.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            debugLog.installCrashHandler()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        val next = DebugLogClient(api, crashFile = crashFile)
        // Constructing the next client consumed the crash file.
        assertFalse(crashFile.exists())
        next.probe()
        next.flush()
        val sent = server.debugLogEntries(EMAIL)
        assertEquals(listOf("before the crash", "crash: java.lang.IllegalStateException: boom"), sent.map { it.msg })
        // The crash entry is filed under the bg category, after the entry buffered before it.
        assertEquals("bg", sent[1].cat)
    }

    private companion object {
        const val EMAIL = "rider@indore.test"
    }
}
