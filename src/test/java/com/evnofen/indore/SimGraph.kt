/*
 * Builds a ready AppGraph for tests. It stores the server URL and sim mode, constructs the graph
 * on the Robolectric application, then logs in, all blocking the calling thread.
 */
package com.evnofen.indore

import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * An AppGraph as MainActivity builds it, in sim mode, pointed at [server] and signed in as [email]
 * (password "secret"). Sim mode and the base URL are stored first: AppGraph reads them at construction.
 */
fun signedInSimGraph(server: StubServer, email: String): AppGraph = runBlocking {
    val ctx = RuntimeEnvironment.getApplication()
    // runBlocking waits on each suspend call in turn, so both settings are written before AppGraph
    // is constructed on the next line.
    SettingsStore(ctx.settingsDataStore).run { setApiBaseUrlOverride(server.baseUrl); setSimModeEnabled(true) }
    AppGraph(ctx).also { it.authManager.loginWithPassword(email = email, password = "secret") }
}
