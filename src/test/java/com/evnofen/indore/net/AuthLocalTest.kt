/*
 * Checks the sign-in logic that runs without a server. It covers parsing app deep links into
 * AuthCallback values, tokens persisting through fresh KeystoreTokenStore instances, and ApiClient
 * refusing to send a request when nobody is signed in.
 */
package com.evnofen.indore.net

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in pieces that need no server: the deep link, the token store, the signed-out guard. */
@RunWith(RobolectricTestRunner::class)
class AuthLocalTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun deepLinksParse() {
        // The email arrives percent-encoded and is decoded in the parsed Login.
        assertEquals(
            AuthCallback.Login("a.b.c", "r1", "rider@example.com"),
            AuthCallback.parse("indore://auth/callback?accessToken=a.b.c&refreshToken=r1&email=rider%40example.com"),
        )
        assertEquals(AuthCallback.StravaConnect(false), AuthCallback.parse("indore://strava/callback?connected=false"))
        // The same path and parameters over https still give Unknown: only the app's own scheme is
        // recognized.
        assertEquals(AuthCallback.Unknown, AuthCallback.parse("https://example.com/auth/callback?accessToken=a&refreshToken=r"))
    }

    @Test
    fun tokensSurviveANewStoreAndLogoutClearsThem() {
        AuthManager(store = KeystoreTokenStore(ctx)).handleLoginCallback(AuthCallback.Login("a.b.c", "r1", "rider@example.com"))
        // A new manager over a new store reads the tokens that the first one saved.
        val next = AuthManager(store = KeystoreTokenStore(ctx))
        assertTrue(next.isLoggedIn.value)
        assertEquals("rider@example.com", next.userEmail.value)
        next.logout()
        assertNull(KeystoreTokenStore(ctx).read())
        assertFalse(AuthManager(store = KeystoreTokenStore(ctx)).isLoggedIn.value)
    }

    /**
     * No login happens in this test, and the expected exception is raised instead of a network
     * error.
     */
    @Test(expected = NotLoggedInException::class)
    fun signedOutCallSendsNothing() = runBlocking<Unit> {
        // Nothing listens on port 1, so a request would fail with an IOException instead.
        val http = OkHttpClient()
        val auth = AuthManager(store = KeystoreTokenStore(ctx), http = http, baseUrl = { "http://127.0.0.1:1" })
        ApiClient(http = http, baseUrl = { "http://127.0.0.1:1" }, clientVersion = ApiConfig.versionName(ctx), auth = auth)
            .execute("GET", "/api/v1/profile")
    }
}
