/*
 * A JUnit rule that adds an entry for ComponentActivity to Robolectric's shadow package manager
 * before each test. It has to sit outside the compose rule in a chain so the entry exists before
 * that activity is launched.
 */
package com.evnofen.indore

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Registers ComponentActivity, where createComposeRule() hosts its content; the app manifest doesn't declare it. */
class ComponentActivityHost : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // addActivityIfNotPresent leaves an existing entry alone, so running it before every test
        // adds nothing new.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
