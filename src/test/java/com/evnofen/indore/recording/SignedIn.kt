/*
 * Starts a StubServer with one account whose password is "secret", then builds an AuthManager and
 * an ApiClient that share one OkHttpClient. Both read the base URL through a lambda, so they
 * follow server.baseUrl. login() signs in with that same email and password and blocks until the
 * call returns.
 */
package com.evnofen.indore.recording

import androidx.test.core.app.ApplicationProvider
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.AuthManager
import com.evnofen.indore.net.KeystoreTokenStore
import com.evnofen.indore.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** A started StubServer with one account, and the auth and API clients built as AppGraph builds them. */
class SignedIn(val email: String = "rider@indore.test") {
    val server: StubServer = StubServer().start().also { it.addAccount(email, "secret") }
    private val http = OkHttpClient()
    val auth = AuthManager(store = KeystoreTokenStore(ApplicationProvider.getApplicationContext()), http = http, baseUrl = { server.baseUrl })
    val api = ApiClient(http = http, baseUrl = { server.baseUrl }, clientVersion = "test", auth = auth)

    fun login() = runBlocking { auth.loginWithPassword(email = email, password = "secret") }
}
