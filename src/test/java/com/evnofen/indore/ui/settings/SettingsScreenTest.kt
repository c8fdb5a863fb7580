package com.evnofen.indore.ui.settings

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evnofen.indore.ble.DeviceStack
import com.evnofen.indore.data.CreditsRepository
import com.evnofen.indore.data.ProfileRepository
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.data.StravaRepository
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.AuthManager
import com.evnofen.indore.net.KeystoreTokenStore
import com.evnofen.indore.settingsDataStore
import com.evnofen.indore.stubs.StubServer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings screen against the stand-in server, signed in with the repositories AppGraph builds. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val ctx = RuntimeEnvironment.getApplication()
    private val email = "rider@indore.test"
    private val server = StubServer().start().also { it.addAccount(email, "secret") }
    private val http = OkHttpClient()
    private val settings = SettingsStore(ctx.settingsDataStore)
    private val auth = AuthManager(store = KeystoreTokenStore(ctx), http = http, baseUrl = settings::apiBaseUrl)
    private val api = ApiClient(http = http, baseUrl = settings::apiBaseUrl, clientVersion = "test", auth = auth)
    private val profiles = ProfileRepository(api, settings)
    private val strava = StravaRepository(api)

    @After
    fun stop() = server.stop()

    private fun show(release: UpdateCheck.Release? = null) {
        runBlocking {
            settings.setApiBaseUrlOverride(server.baseUrl)
            auth.loginWithPassword(email = email, password = "secret")
        }
        compose.setContent {
            SettingsScreen(
                profileRepository = profiles,
                stravaRepository = strava,
                creditsRepository = CreditsRepository(api, settings),
                settings = settings,
                coordinator = DeviceStack.create(ctx, MainScope(), simMode = true),
                stravaEvents = emptyFlow(),
                showDebug = false,
                onSignOut = {},
                onOpenQa = {},
                onAppearRefresh = { profiles.fetch() },
                checkForUpdate = { release },
            )
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTheAccountsEmailAndCredits() {
        server.grantCredits(email, 3)
        show()
        waitFor(email)
        waitFor("3")
    }

    @Test
    fun ftpOutsideOneTo500IsRefusedAndAValidOneIsSent() {
        show()
        waitFor(email)
        val ftp = compose.onAllNodes(hasSetTextAction())[2]
        ftp.performScrollTo().performTextReplacement("600")
        ftp.performImeAction()
        compose.waitForIdle()
        assertNull(runBlocking { profiles.fetch() }.ftp)
        ftp.performTextReplacement("250")
        ftp.performImeAction()
        compose.waitUntil(5_000) { runBlocking { profiles.fetch() }.ftp == 250 }
    }

    @Test
    fun stravaDisconnectAfterConfirming() {
        runBlocking { settings.setApiBaseUrlOverride(server.baseUrl); auth.loginWithPassword(email = email, password = "secret") }
        // The browser's visit to the stand-in connect page links Strava.
        http.newCall(Request.Builder().url(runBlocking { strava.buildStravaConnectUrl() }).build()).execute().close()
        show()
        waitFor("Disconnect")
        compose.onNodeWithText("Disconnect").performScrollTo().performClick()
        compose.onAllNodesWithText("Disconnect")[1].performClick()
        waitFor("Connect")
        assertFalse(server.stravaConnected(email))
    }

    @Test
    fun aNewerReleaseIsOffered() {
        show(UpdateCheck.Release(versionName = "9.9", versionCode = 99, apkUrl = "${server.baseUrl}/app.apk"))
        waitFor("New build available")
        assertEquals(1, compose.onAllNodesWithText("New build available").fetchSemanticsNodes().size)
    }
}
