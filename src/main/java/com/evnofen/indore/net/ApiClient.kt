/*
 * Sends requests to a backend whose base URL is resolved on every call, adding an X-Client header
 * and, for authenticated calls, a bearer token from AuthManager. execute and executeBytes get a
 * token and make one attempt through a private single-shot helper that runs the blocking OkHttp
 * call on the IO dispatcher. On a 401 they ask AuthManager for a forced refresh and try exactly
 * once more, and they turn any final status of 400 or above into an ApiException. The inline
 * helpers encode bodies with wireJson, call execute and decode the reply into the caller's type.
 */
package com.evnofen.indore.net

import com.evnofen.indore.core.wire.wireJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Authenticated HTTP client for the Indore backend.
 *
 * Adds the X-Client + Authorization headers, supplies a valid token from [AuthManager], and on a 401
 * force-refreshes the token and retries exactly once. Returns parsed wire-format JSON.
 */
class ApiClient(
    internal val http: OkHttpClient = OkHttpClient(),
    private val baseUrl: suspend () -> String = { "https://api.backend.example" },
    private val clientVersion: String = "dev",
    private val auth: AuthManager? = null,
) {
    /**
     * One HTTP round trip. Returns the raw status + body and throws an [ApiException] on statuses >= 400.
     */
    suspend fun execute(
        method: String,
        path: String,
        body: RequestBody? = null,
        authenticated: Boolean = true,
    ): ApiResponse {
        // If there is no AuthManager, checkNotNull throws IllegalStateException. If there is no
        // valid token, NotLoggedInException is thrown before any request is sent. Unauthenticated
        // calls pass a null token, so no Authorization header is sent.
        val token = if (authenticated) {
            checkNotNull(auth) { "ApiClient has no AuthManager; authenticated call to $path" }
            auth.getValidToken() ?: throw NotLoggedInException()
        } else null

        var response = executeOnce(method, path, body, token)
        // If forceRefresh gives null, the first 401 response is kept and thrown by the status
        // check below. If the retry also returns 401, that response is thrown and there is no
        // third attempt.
        if (response.status == 401 && authenticated) {
            val fresh = auth?.forceRefresh()
            if (fresh != null) {
                response = executeOnce(method, path, body, fresh)
            }
        }
        if (response.status >= 400) throw response.toApiException()
        return response
    }

    /**
     * Authenticated GET of raw bytes. Same header + 401-refresh-and-retry-once contract as [execute];
     * throws on >= 400. Needed because [ApiResponse] is string-bodied.
     */
    suspend fun executeBytes(path: String): ByteArray {
        // This local shadows the nullable property so that the rest of the method can use it as
        // non-null.
        val auth = checkNotNull(auth) { "ApiClient has no AuthManager; authenticated call to $path" }
        var token = auth.getValidToken() ?: throw NotLoggedInException()
        var (status, bytes) = executeOnceBytes(path, token)
        if (status == 401) {
            // Unlike execute, a failed refresh throws a fixed 401 ApiException here instead of
            // using the server's response body.
            token = auth.forceRefresh() ?: throw ApiException(401, "Invalid or expired token")
            val retry = executeOnceBytes(path, token)
            status = retry.first; bytes = retry.second
        }
        // The error bytes are decoded as UTF-8 so that errors map to exceptions the same way as in
        // execute.
        if (status >= 400) throw ApiResponse(status, String(bytes, Charsets.UTF_8)).toApiException()
        return bytes
    }

    private suspend fun executeOnceBytes(path: String, token: String): Pair<Int, ByteArray> {
        val req = Request.Builder()
            .url(baseUrl() + path)
            .get()
            .header("X-Client", ApiConfig.xClientValue(clientVersion))
            .header("Authorization", "Bearer $token")
            .build()
        return withContext(Dispatchers.IO) {
            // use closes the response after reading. A missing body becomes an empty array, not
            // null.
            http.newCall(req).execute().use { resp -> Pair(resp.code, resp.body?.bytes() ?: ByteArray(0)) }
        }
    }

    private suspend fun executeOnce(
        method: String,
        path: String,
        body: RequestBody?,
        token: String?,
    ): ApiResponse {
        val builder = Request.Builder()
            .url(baseUrl() + path)
            .method(method, body)
            .header("X-Client", ApiConfig.xClientValue(clientVersion))
        if (token != null) builder.header("Authorization", "Bearer $token")
        val req = builder.build()
        return withContext(Dispatchers.IO) {
            // A null body becomes an empty string, so decoders and error mapping always get a
            // String.
            http.newCall(req).execute().use { resp ->
                ApiResponse(resp.code, resp.body?.string().orEmpty())
            }
        }
    }

    // -- convenience helpers ------------------------------------------------------------------

    suspend inline fun <reified T> getJson(path: String, authenticated: Boolean = true): T {
        val resp = execute("GET", path, body = null, authenticated = authenticated)
        return wireJson.decodeFromString<T>(resp.body)
    }

    suspend inline fun <reified B, reified T> postJson(path: String, body: B): T {
        val reqBody = jsonBody(wireJson.encodeToString(body))
        val resp = execute("POST", path, body = reqBody)
        return wireJson.decodeFromString<T>(resp.body)
    }

    // Sends "{}" so the POST still carries a JSON body and content type when there is no payload.
    suspend inline fun <reified T> postJson(path: String): T {
        val reqBody = EMPTY_JSON.toRequestBody(JSON_MEDIA_TYPE)
        val resp = execute("POST", path, body = reqBody)
        return wireJson.decodeFromString<T>(resp.body)
    }

    suspend inline fun <reified B, reified T> putJson(path: String, body: B): T {
        val reqBody = jsonBody(wireJson.encodeToString(body))
        val resp = execute("PUT", path, body = reqBody)
        return wireJson.decodeFromString<T>(resp.body)
    }

    suspend inline fun <reified T> deleteJson(path: String): T {
        val resp = execute("DELETE", path, body = null)
        return wireJson.decodeFromString<T>(resp.body)
    }

    /** Decode a JSON body string with the wire decoder (for responses fetched via [execute]). */
    inline fun <reified T> decode(body: String): T = wireJson.decodeFromString<T>(body)

    // Public because the public inline helpers above can only call public API.
    fun jsonBody(json: String): RequestBody = json.toRequestBody(JSON_MEDIA_TYPE)

    companion object {
        // The UTF-8 JSON content type used by jsonBody and by postJson without a body.
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        const val EMPTY_JSON = "{}"
    }
}
