/*
 * Robolectric end-to-end tests that launch MainActivity on a 411 by 891 dp screen and drive
 * sign-in, onboarding, the home pager, ride start and device pairing against a StubServer. A rule
 * chain first starts the server, drops the cached process graph and resets the settings to point
 * at that server. Only then does the compose rule launch the activity, so each test gets a fresh
 * graph. location() reads the server's redirect to get a deep link, and openLink() hands it to the
 * running activity. Outcomes are checked on screen with waitForText() and on the server through
 * profile() or its query methods.
 */
package com.evnofen.indore.ui.shell

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.evnofen.indore.MainActivity
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.model.RidePhase
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.settingsDataStore
import com.evnofen.indore.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The whole app from MainActivity, in sim mode, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer()
    /**
     * This is not a rule on its own: the chain below wraps it, so the activity launches only after
     * before() has prepared the server and the settings.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order 0 makes this rule outermost, so methodName is already set when the chain's before()
     * reads it.
     */
    @get:Rule(order = 0)
    val testName = TestName()

    /**
     * Before MainActivity builds its graph: a fresh one (not an earlier test's), settings cleared and pointed at the
     * server; sim mode on, but for the tests named for real Bluetooth.
     */
    @get:Rule(order = 1)
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // runBlocking makes before() wait for the DataStore writes, so MainActivity starts on
        // cleared settings that already hold the server's URL.
        override fun before() = runBlocking {
            server.start()
            // A phone is in touch mode; out of it, Compose hands focus to the first focusable, which scrolls the pager.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            // The field is cleared by name through reflection, so renaming processGraph or moving
            // it out of MainActivity.kt breaks every test here with a reflection error.
            ReflectionHelpers.setStaticField(Class.forName("com.evnofen.indore.MainActivityKt"), "processGraph", null)
            app.settingsDataStore.edit { it.clear() }
            SettingsStore(app.settingsDataStore).run {
                setApiBaseUrlOverride(server.baseUrl)
                // This is false only when the method name contains RealBluetooth, as the
                // onboardingFindDevicesOnRealBluetooth test's name does; every other test runs in
                // sim mode.
                setSimModeEnabled(!testName.methodName.contains("RealBluetooth"))
            }
        }
        // As the chain's outer rule, this runs after the compose rule has finished with the
        // activity, so the server stays up while the app is running.
        override fun after() = server.stop()
    }).around(compose)

    /** Where [url] redirects to (the stand-in sign-in page's deep link). */
    private fun location(url: String): String =
        (URL(url).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }

    /** Sends [body] to the server's profile with the access token in [link]; returns the answer. */
    private fun profile(link: String, body: String? = null): String =
        (URL("${server.baseUrl}/api/v1/profile").openConnection() as HttpURLConnection).run {
            // The token comes from the accessToken parameter of the sign-in deep link, which Uri
            // decodes from its URL encoding.
            setRequestProperty("Authorization", "Bearer " + Uri.parse(link).getQueryParameter("accessToken"))
            // With a body the call becomes a JSON PUT; without one it stays the default GET.
            if (body != null) {
                requestMethod = "PUT"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
            // HttpURLConnection throws when the status is an error, so a 401 or 400 fails the test
            // rather than returning the error JSON.
            inputStream.readBytes().decodeToString()
        }

    /** The deep link as Android delivers it to the running single-task activity. */
    private fun openLink(link: String) = compose.runOnUiThread {
        // onNewIntent is protected, so it is reached through reflection, and it runs on the UI
        // thread, where Android would deliver it.
        ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent",
            ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))))
    }

    /** Waits until [text] (a part of a text) shows on screen, not just in an off-screen pager page. */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        // assertIsDisplayed fails when the text is missing, off screen or matched by more than one
        // node. runCatching turns that failure into false so polling goes on, which means a text
        // shown twice never succeeds.
        runCatching { compose.onNodeWithText(text, substring = true).assertIsDisplayed() }.isSuccess
    }

    private fun swipe(left: Boolean, text: String) {
        compose.waitForIdle()
        compose.onRoot().performTouchInput { if (left) swipeLeft() else swipeRight() }
        waitForText(text)
    }

    @Test
    fun signInThenOnboardingWithStravaSavesTheProfileAndOpensTheHomePages() {
        compose.onNodeWithText("Sign in with Google").performClick()
        // Peeking leaves the launch queued; nextStartedActivity then takes it, so the later Strava
        // wait sees only the next launch.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val url = shadowOf(app).nextStartedActivity.data.toString()
        assertEquals("${server.baseUrl}/stub/google", url)
        val link = location(url)
        assertTrue(link, link.startsWith("indore://auth/callback?"))

        openLink(link)
        waitForText("NAME")
        // onNode needs exactly one text field on the page, or it fails.
        compose.onNode(hasSetTextAction()).performTextInput("Ana")
        compose.onNodeWithText("Next").performClick()
        for (step in listOf("smart trainer", "separate power meter")) {
            waitForText(step)
            compose.onNodeWithText("Skip").performClick()
        }
        waitForText("FTP (WATTS)")
        compose.onNode(hasSetTextAction()).performTextInput("230")
        compose.onNodeWithText("Next").performClick()
        waitForText("FTHR (BPM)")
        compose.onNodeWithText("Skip").performClick()
        waitForText("Connect with Strava")
        compose.onNodeWithText("Connect with Strava").performClick()
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        openLink(location(shadowOf(app).nextStartedActivity.data.toString()))
        waitForText("Connected")
        compose.onNodeWithText("Next").performClick()
        waitForText("Start riding")
        compose.onNodeWithText("Start riding").performClick()

        waitForText("▶")
        // The server's raw JSON is checked by substring, so these fragments rely on compact output
        // with no spaces.
        val saved = profile(link)
        assertTrue(saved, listOf("\"displayName\":\"Ana\"", "\"ftp\":230", "\"onboardingCompleted\":true").all { it in saved })
        assertTrue(server.stravaConnected(server.googleEmail))
        // From home, a left swipe shows the create page. Three right swipes then go back home, to
        // rides and to DEVICES, which pins the page order.
        swipe(left = true, text = "Use natural language")
        swipe(left = false, text = "▶")
        swipe(left = false, text = "No rides yet")
        swipe(left = false, text = "DEVICES")
    }

    @Test
    fun fromHomeASessionOpensTheCreateScreenAndABaseRideStartsTheRideScreen() {
        // These are set before sign-in, so the ride started at the end runs with the permissions
        // granted and the battery interstitial already marked shown.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { SettingsStore(app.settingsDataStore).setBatteryInterstitialShown() }
        // Signs in through the server without the UI. The PUT marks onboarding done so the link is
        // expected to land on home, and one credit makes the profile's canRide true.
        val link = location("${server.baseUrl}/stub/google")
        profile(link, """{"ftp":200,"onboardingCompleted":true}""")
        server.grantCredits(server.googleEmail, 1)
        openLink(link)
        waitForText("▶")

        swipe(left = true, text = "Use natural language")
        compose.onNodeWithText("Create").performClick()
        waitForText("DESCRIBE YOUR SESSION")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Use natural language")

        swipe(left = false, text = "▶")
        compose.onNodeWithText("▶").performClick()
        waitForText("WARMUP")
        // Beyond the screen text, the ride controller itself must have entered RIDING.
        assertEquals(RidePhase.RIDING, compose.activity.graph.rideController.phase.value)
    }

    @Test
    fun onboardingFindDevicesOnRealBluetoothListsANearbyTrainerAndATapSavesAndConnectsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
        // Advertisement: 16-bit service list with FTMS (0x1826), complete local name "KICKR".
        val record = ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x26, 0x18, 6, 9, 'K'.code.toByte(), 'I'.code.toByte(), 'C'.code.toByte(), 'K'.code.toByte(), 'R'.code.toByte()))
        // Queued in the shadow scanner, so a scan reports this trainer at -58 dBm.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("AA:BB:CC:00:00:01"), record, -58, 0L))
        openLink(location("${server.baseUrl}/stub/google"))
        waitForText("NAME")
        // Next is pressed with the name field left empty.
        compose.onNodeWithText("Next").performClick()
        waitForText("smart trainer")

        compose.onNodeWithText("Find devices").performClick()
        waitForText("KICKR")
        compose.onNodeWithText("KICKR").performClick()
        val coordinator = compose.activity.graph.deviceCoordinator
        // Expects exactly this one device, saved as a TRAINER.
        assertEquals(listOf("AA:BB:CC:00:00:01" to DeviceType.TRAINER), coordinator.savedDevices.value.map { it.address to it.deviceType })
        // The newest GATT handed out for the address is the one the tap opened; notifyConnection
        // reports it connected so the coordinator can reach Connected.
        shadowOf(shadowOf(adapter.getRemoteDevice("AA:BB:CC:00:00:01")).bluetoothGatts.last()).notifyConnection("AA:BB:CC:00:00:01")
        compose.waitUntil(5_000) { coordinator.connectionState(DeviceType.TRAINER).value is ConnectionState.Connected }
    }
}
