/*
 * Drives a full app launch for inspection. An outer rule starts StubServer and stores its URL as
 * the API base-URL override, then the compose rule launches MainActivity. The single run method
 * walks the semantics tree for text and renders the window into a PNG.
 */
package com.evnofen.indore

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command, not a test: starts the stand-in server, points the app at it (base-URL
 * override), starts MainActivity under Robolectric, prints the text on screen and saves a screenshot
 * to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    private val server = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The server runs, and the app points at it, before MainActivity builds its graph. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking {
            server.start()
            SettingsStore(ApplicationProvider.getApplicationContext<android.content.Context>().settingsDataStore)
                .setApiBaseUrlOverride(server.baseUrl)
        }
        // Outer rules finish last, so after() stops the server only once the compose rule has torn
        // the activity down.
        override fun after() = server.stop()
    }).around(compose)

    @Test
    fun run() {
        compose.waitForIdle()
        println("== text on screen ==")
        collectText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = compose.activity.window.decorView
        // coerceAtLeast(1) stops createBitmap from throwing on a zero-sized view, which would
        // happen if layout never ran.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshot.png")
        // PNG ignores the quality argument, and the path is relative to the working directory of
        // the test run.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath} ==")
    }

    /**
     * Recurses depth-first over the unmerged tree, emitting a node's own Text values before those
     * of its children, so the lines come out in tree order.
     */
    private fun collectText(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { collectText(it) }
}
