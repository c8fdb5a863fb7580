/*
 * Runs the repositories over a real ApiClient, AuthManager, SettingsStore and Room database wired
 * together, talking to a StubServer started for each test instance. Each test signs in first:
 * signIn points the settings at the server and then logs in. The base URL reaches AuthManager and
 * ApiClient as a function reference, so the override applied after construction still decides
 * where requests go. The tests then check that the profile, credit claims, the workout library,
 * suggestions and the connect status follow what the server holds.
 */
package com.evnofen.indore.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.core.data.IndoreDatabase
import com.evnofen.indore.core.data.WorkoutEntity
import com.evnofen.indore.core.model.Entitlements
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.wire.CreateWorkoutRequest
import com.evnofen.indore.core.wire.SuggestSessionRequest
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.ApiConfig
import com.evnofen.indore.net.AuthManager
import com.evnofen.indore.net.KeystoreTokenStore
import com.evnofen.indore.settingsDataStore
import com.evnofen.indore.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories as AppGraph builds them, signed in to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, started here
     * before signIn runs.
     */
    private val server = StubServer().start()
    private val email = "rider@indore.test"
    private val http = OkHttpClient()
    private val settings = SettingsStore(ctx.settingsDataStore)
    private val auth = AuthManager(
        store = KeystoreTokenStore(ctx), http = http, baseUrl = settings::apiBaseUrl, clientVersion = ApiConfig.versionName(ctx),
    )
    private val api = ApiClient(http = http, baseUrl = settings::apiBaseUrl, clientVersion = ApiConfig.versionName(ctx), auth = auth)
    private val db = Room.databaseBuilder(ctx, IndoreDatabase::class.java, "indore.db").build()
    private val workouts = WorkoutRepository(api, db.workoutDao())
    /**
     * One 600 s steady interval at 70 % start and end, reused for every workout created.
     */
    private val steady = listOf(WorkoutIntervalDto(IntervalType.STEADY, 600, 70.0, 70.0))

    @Before
    fun signIn() = runBlocking {
        // Set before login, so the login request goes to the server and not to the default base
        // URL.
        settings.setApiBaseUrlOverride(server.baseUrl)
        server.addAccount(email, "secret")
        auth.loginWithPassword(email = email, password = "secret")
    }

    @After
    fun close() {
        db.close()
        server.stop()
    }

    @Test
    fun profileFetchMirrorsTheServerProfile() = runBlocking {
        server.grantEntitlement(email, Entitlements.RIDE_SUGGESTIONS)
        ProfileRepository(api, settings).fetch()
        val local = settings.currentProfile()
        // No credits were granted, so the entitlement alone does not let the rider ride.
        assertFalse(local.canRide)
        assertTrue(local.hasRideSuggestions)
        assertTrue(settings.riderProfileHydrated.first())
    }

    @Test
    fun claimFromAPastedLinkLetsTheRiderRide() = runBlocking {
        ProfileRepository(api, settings).fetch()
        val token = server.createClaimToken()
        // The token is uppercased, and the link carries a trailing slash, a query and a fragment;
        // the claim still succeeds.
        val claim = CreditsRepository(api, settings).claim("${server.baseUrl}/claim/${token.uppercase()}/?ref=share#top")
        assertTrue(claim.ok)
        val local = settings.currentProfile()
        assertTrue(local.canRide)
        assertEquals(1, local.spendableCredits)
    }

    @Test
    fun libraryFollowsTheServer() = runBlocking {
        val kept = workouts.create(CreateWorkoutRequest(name = "Steady", intervals = steady, totalDuration = 600))
        val gone = workouts.create(CreateWorkoutRequest(name = "Gone", intervals = steady, totalDuration = 600))
        workouts.delete(gone.id)
        assertEquals(listOf(kept.id), workouts.library.first().map { it.id })
        // The local cache is changed behind the repository: the kept workout is removed and an
        // unknown one is added. Refresh must restore the first and drop the second.
        db.workoutDao().delete(kept.id)
        db.workoutDao().upsertAll(listOf(WorkoutEntity(id = "local-only", name = "Stale", intervalsJson = "[]")))
        workouts.refresh()
        assertEquals(listOf(kept), workouts.library.first().map { it.toResponse() })
    }

    @Test
    fun suggestNeedsTheEntitlement() = runBlocking {
        val request = SuggestSessionRequest(feel = "normal", minutes = 45, flavor = "threshold")
        // Without the entitlement the call throws. assertThrows takes a plain block, hence the
        // nested runBlocking.
        assertThrows(EntitlementRequiredException::class.java) { runBlocking { workouts.suggest(request) } }
        server.grantEntitlement(email, Entitlements.RIDE_SUGGESTIONS)
        assertEquals("workout", workouts.suggest(request).type)
    }

    @Test
    fun stravaStatusFollowsConnectAndDisconnect() = runBlocking {
        val strava = StravaRepository(api)
        assertFalse(strava.status().connected)
        // The browser's visit to the connect page; it answers with the app's deep link.
        http.newCall(Request.Builder().url(strava.buildStravaConnectUrl()).build()).execute().close()
        // The server records the connection when its connect URL is fetched, so the status flips
        // without any further call from the app.
        assertTrue(strava.status().connected)
        assertTrue(strava.disconnect().ok)
        assertFalse(strava.status().connected)
    }
}
