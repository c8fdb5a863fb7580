/*
 * Checks under Robolectric that MainActivity can be created, started and resumed, and that its
 * content root holds a ComposeView.
 */
package com.evnofen.indore

import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: Android launches MainActivity and it shows its Compose content. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchReachesResumedWithComposeContent() {
        // setup() drives the activity through create, start, post-create and resume, so the
        // lifecycle should already read RESUMED.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // setContent places a ComposeView as the first child of android.R.id.content, and the test
        // checks only that view's type.
        assertTrue(content!!.getChildAt(0) is ComposeView)
    }
}
