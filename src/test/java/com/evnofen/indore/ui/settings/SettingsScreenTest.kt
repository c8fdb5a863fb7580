/*
 * Robolectric Compose tests that render SettingsScreen on a graph signed in to a StubServer
 * account, then judge it by what the server ends up holding. Each test seeds the server or the
 * profile before show() composes the screen. It then waits for text to appear and reads the
 * profile back through the repository or asks the server for its flags. Rule order 0 puts
 * ComponentActivityHost outside the compose rule, and close() shuts the graph's database and then
 * the server after every test.
 */
package com.evnofen.indore.ui.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evnofen.indore.AppGraph
import com.evnofen.indore.ComponentActivityHost
import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.signedInSimGraph
import com.evnofen.indore.stubs.StubServer
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen on an AppGraph signed in to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val host = ComponentActivityHost()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val email = "rider@indore.test"
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server and
     * account, and close() stops them again.
     */
    private val server = StubServer().start().also { it.addAccount(email, "secret") }
    private val graph = signedInSimGraph(server, email)
    private val profiles get() = graph.profileRepository

    @After
    fun close() {
        graph.database.close()
        server.stop()
    }

    /** Wired as HomePager wires it. */
    private fun show() = compose.setContent {
        SettingsScreen(
            profileRepository = profiles,
            stravaRepository = graph.stravaRepository,
            creditsRepository = graph.creditsRepository,
            settings = graph.settings,
            coordinator = graph.deviceCoordinator,
            stravaEvents = emptyFlow(),
            showDebug = false,
            onSignOut = {},
            onOpenQa = {},
            onAppearRefresh = { profiles.fetch() },
            checkForUpdate = { graph.checkAndroidUpdate() },
        )
    }

    /**
     * Polls for up to 5 seconds until some node's whole text equals the given text. The node need
     * not be on screen, and a miss fails the test with a timeout.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTheAccountsEmailAndCredits() {
        server.grantCredits(email, 3)
        show()
        waitFor(email)
        // This is an exact match, so it needs a node whose text is just the granted count 3, not a
        // longer text containing it.
        waitFor("3")
        compose.onNodeWithText("Ride credits").assertExists()
    }

    @Test
    fun ftpOutsideOneTo500IsRefusedAndAValidOneIsSent() {
        // Starting from a known FTP of 200 lets the later check tell whether the refused 600 ever
        // reached the server.
        runBlocking { profiles.update(ProfileUpdateRequest(ftp = 200)) }
        show()
        waitFor(email)
        // The fields in order: name, weight, FTP, FTHR.
        val fields = compose.onAllNodes(hasSetTextAction())
        // Scrolls the field into view, replaces its text and fires its IME action, which is how an
        // edit gets submitted here.
        fun commit(index: Int, text: String) = fields[index].performScrollTo().performTextReplacement(text).also { fields[index].performImeAction() }
        commit(2, "600")
        // A later valid FTHR edit lands; neither the refused FTP nor the fields' first layout sent one.
        commit(3, "170")
        // Once the FTHR of 170 has reached the server, an FTP still at 200 shows that the 600 was
        // never sent.
        compose.waitUntil(5_000) { runBlocking { profiles.fetch() }.fthr == 170 }
        assertEquals(200, runBlocking { profiles.fetch() }.ftp)
        commit(2, "250")
        compose.waitUntil(5_000) { runBlocking { profiles.fetch() }.ftp == 250 }
    }

    @Test
    fun stravaDisconnectAfterConfirming() {
        // The browser's visit to the stand-in connect page links Strava.
        val url = runBlocking { graph.stravaRepository.buildStravaConnectUrl() }
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().close()
        show()
        waitFor("Disconnect")
        compose.onNodeWithText("Disconnect").performScrollTo().performClick()
        // The first click opens a confirmation, so index 1 is the confirming Disconnect button,
        // not the one already clicked.
        compose.onAllNodesWithText("Disconnect")[1].performClick()
        waitFor("Connect")
        assertFalse(server.stravaConnected(email))
    }

    @Test
    fun aNewerReleaseIsOffered() {
        // The installed build is versionCode 1 (the manifest).
        server.setAndroidRelease(versionName = "1.1.0", versionCode = 2, apkUrl = "${server.baseUrl}/app.apk")
        show()
        // The banner is expected only because the release's versionCode 2 is above the installed
        // 1.
        waitFor("New build available")
    }
}
