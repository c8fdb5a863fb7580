/*
 * Drives the session screens against a StubServer, using a WorkoutRepository built from a real
 * ApiClient, AuthManager and in-memory Room database, signed in before each test.
 * SessionCreateScreen turns a typed description into a previewed session that can be saved or
 * ridden at once. SessionsScreen lists the library, imports a ZWO file through an activity result
 * and deletes sessions. Callbacks set dismissed and ridden for the tests to await and inspect. The
 * waits poll the compose tree because the library refreshes from the server when shown.
 */
package com.evnofen.indore.ui.sessions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import com.evnofen.indore.ComponentActivityHost
import com.evnofen.indore.core.data.IndoreDatabase
import com.evnofen.indore.core.model.IntervalType
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.core.wire.CreateWorkoutRequest
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.data.toResponse
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.ApiConfig
import com.evnofen.indore.net.AuthManager
import com.evnofen.indore.net.KeystoreTokenStore
import com.evnofen.indore.service.SessionToRide
import com.evnofen.indore.settingsDataStore
import com.evnofen.indore.stubs.StubServer
import com.evnofen.indore.ui.theme.IndoreTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sessions screens against the stand-in server, with the repository built as AppGraph builds it. */
@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    /** The compose rule hosts its content in ComponentActivity, which the app manifest doesn't declare. */
    @get:Rule(order = 0)
    val host = ComponentActivityHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val ctx = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private val email = "rider@indore.test"
    private val settings = SettingsStore(ctx.settingsDataStore)
    private val http = OkHttpClient()
    /**
     * The base URL is passed as a function reference, so the clients built here can read the
     * override that signIn writes later.
     */
    private val auth = AuthManager(
        store = KeystoreTokenStore(ctx), http = http, baseUrl = settings::apiBaseUrl, clientVersion = ApiConfig.versionName(ctx),
    )
    private val db = Room.inMemoryDatabaseBuilder(ctx, IndoreDatabase::class.java).build()
    private val repo = WorkoutRepository(
        ApiClient(http = http, baseUrl = settings::apiBaseUrl, clientVersion = ApiConfig.versionName(ctx), auth = auth),
        db.workoutDao(),
    )
    /**
     * The profile lists ride_suggestions so the screen offers the suggestion. Whether the server
     * honours it depends on its own grant.
     */
    private val suggestionsProfile = RiderProfile(entitlements = setOf("ride_suggestions"))
    /**
     * Set by the screens' callbacks. The fresh instance per test resets them.
     */
    private var dismissed = false
    private var ridden: SessionToRide? = null

    @Before
    fun signIn() = runBlocking {
        settings.setApiBaseUrlOverride(server.baseUrl)
        server.addAccount(email, "secret")
        auth.loginWithPassword(email = email, password = "secret")
    }

    @After
    fun close() {
        db.close()
        server.stop()
    }

    private fun create(profile: RiderProfile = RiderProfile()) = compose.setContent {
        IndoreTheme {
            // The profile is supplied as a flow that emits one value.
            SessionCreateScreen(repo, flowOf(profile), onDismiss = { dismissed = true }, onRideSession = { ridden = it })
        }
    }

    private fun library() = compose.setContent {
        IndoreTheme { SessionsScreen(repo, onOpenCreate = {}, onRideSession = { ridden = it }) }
    }

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        // Substring match, so a fragment of a longer line is enough.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens a library card until its [action] shows; the library's refresh on appear may redraw the list once. */
    private fun expand(title: String, action: String) = compose.waitUntil(5_000) {
        // Each poll reports whether the action shows. If it does not, the first node with the
        // title, when there is one, is clicked, so a card closed by a redraw is opened again.
        compose.onAllNodesWithText(action).fetchSemanticsNodes().isNotEmpty()
            .also { shown -> if (!shown) compose.onAllNodesWithText(title).apply { if (fetchSemanticsNodes().isNotEmpty()) onFirst().performClick() } }
    }

    private fun describe(text: String) {
        // Assumes a single editable field on screen; onNode fails if several match.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Create").performClick()
    }

    @Test
    fun describedSessionIsPreviewedThenSavedToTheLibrary() {
        create()
        // The preview must list the fourth work block as "Interval 4/4". The saved session must
        // hold 9 intervals.
        describe("4x5 min at 105% 3 min rest")
        waitFor("Interval 4/4: 5 min at 105%")
        compose.onNodeWithText("Save").performClick()
        // Save dismisses the screen. The only session in the local library must then be named
        // after the description.
        compose.waitUntil(5_000) { dismissed }
        val saved = runBlocking { repo.library.first() }.single()
        assertEquals("4x5 min at 105% 3 min rest", saved.name)
        assertEquals(9, saved.toResponse().intervals.size)
    }

    @Test
    fun descriptionTheServerCannotUseAsksForClarification() {
        create()
        // A vague description gets a clarifying question, and the typed text must still be in the
        // field.
        describe("something nice")
        waitFor("Could you be more specific?")
        compose.onNodeWithText("something nice").assertExists()
    }

    @Test
    fun suggestionNeedsTheEntitlement() {
        create(suggestionsProfile)
        // "Make it" sits below the visible area and is scrolled to. Before the server grants the
        // entitlement, the request is refused.
        compose.onNodeWithText("Today's ride").performClick()
        compose.onNodeWithText("Make it").performScrollTo().performClick()
        waitFor("That's not available on your account.")

        // Granted on the server only; the profile flow already listed the entitlement.
        server.grantEntitlement(email, "ride_suggestions")
        compose.onNodeWithText("Today's ride").performClick()
        compose.onNodeWithText("Make it").performScrollTo().performClick()
        waitFor("session of about 60 min for feeling normal.")
    }

    @Test
    fun rideNowSavesAndHandsTheIntervalsToTheRide() {
        create()
        describe("45 min sweet spot")
        waitFor("Ride now")
        // "Ride now" saves as well. The ridden session must carry the saved id, and its intervals'
        // durations and start percentages must match the saved ones.
        compose.onNodeWithText("Ride now").performClick()
        compose.waitUntil(5_000) { ridden != null }
        val saved = runBlocking { repo.library.first() }.single().toResponse()
        val ride = ridden!!
        assertEquals(saved.id, ride.id)
        assertEquals("45 min sweet spot", ride.name)
        assertEquals(saved.intervals.map { it.durationSeconds to it.powerStartPct }, ride.intervals.map { it.durationSeconds to it.powerStartPct })
    }

    @Test
    fun importedZwoIsListedAndRidden() {
        // A one-block ZWO of 600 s at Power 0.95. The import must turn that power into 95.0
        // percent.
        val zwo = File(ctx.cacheDir, "threshold.zwo").apply {
            writeText("<workout_file><name>Zwo threshold</name><workout><SteadyState Duration=\"600\" Power=\"0.95\"/></workout></workout_file>")
        }
        library()
        waitFor("No saved sessions yet")
        compose.onNodeWithText("Import").performClick()
        // Import launches an activity for a result. The test answers that exact request with
        // RESULT_OK and the file's Uri as data.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zwo)))
        waitFor("Zwo threshold")

        // Opens the card until its Ride action shows.
        expand("Zwo threshold", "Ride")
        compose.onNodeWithText("Ride").performScrollTo().performClick()
        assertEquals(listOf(600 to 95.0), ridden!!.intervals.map { it.durationSeconds to it.powerStartPct })
    }

    @Test
    fun deletedSessionLeavesLibraryAndServerAndTheNextCardStaysClosed() {
        // Two sessions are created through the repository and the local cache is cleared; the
        // first is kept for the final lookup.
        val old = runBlocking {
            val saved = listOf("Old one", "Next one").map { name ->
                repo.create(CreateWorkoutRequest(name = name, intervals = listOf(WorkoutIntervalDto(IntervalType.STEADY, 600, 70.0, 70.0)), totalDuration = 600))
            }
            // Only on the server, so the card shows once the library's refresh on appear is done.
            db.workoutDao().clear()
            saved.first()
        }
        library()
        waitFor("Old one")
        // ✕ appears only on an opened card. After Old one is deleted, Next one must remain and no
        // ✕ may show, meaning it stayed closed.
        expand("Old one", "✕")
        compose.onNodeWithText("✕").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        // Waits until the deleted card's title has left the list.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Old one").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Next one").assertExists()
        compose.onNodeWithText("✕").assertDoesNotExist()
        // Asked of the server (the cache no longer has it), without writing the cache under the open screen.
        assertNull(runBlocking { repo.get(old.id) })
    }
}
