/*
 * Turns a deep-link URI string into one of three outcomes: a sign-in carrying tokens, a Strava
 * connect result, or Unknown. The companion's parse checks the scheme first, then joins host and
 * path into one key that picks the branch.
 */
package com.evnofen.indore.net

import android.net.Uri

/** What the app's deep link (scheme `indore`, declared on MainActivity) brought back from the browser. */
sealed class AuthCallback {
    /** Sign-in finished: `indore://auth/callback?accessToken=..&refreshToken=..&email=..`. */
    data class Login(val accessToken: String, val refreshToken: String, val email: String?) : AuthCallback()

    /** Strava connect finished: `indore://strava/callback?connected=true|false`. */
    data class StravaConnect(val connected: Boolean) : AuthCallback()

    /** Any other link, or a sign-in link without both tokens. */
    data object Unknown : AuthCallback()

    companion object {
        /** Parses a deep-link URI; never null, anything unrecognised is [Unknown]. */
        fun parse(uri: String): AuthCallback {
            val u = Uri.parse(uri)
            if (u.scheme != "indore") return Unknown
            return when ("${u.host}${u.path}") {
                "auth/callback" -> {
                    val access = u.getQueryParameter("accessToken")
                    val refresh = u.getQueryParameter("refreshToken")
                    // An empty token counts as missing, so accessToken=&refreshToken=x parses as
                    // Unknown rather than as a Login with a blank token.
                    if (access.isNullOrEmpty() || refresh.isNullOrEmpty()) Unknown
                    else Login(access, refresh, u.getQueryParameter("email"))
                }
                "strava/callback" -> StravaConnect(u.getQueryParameter("connected") == "true")
                else -> Unknown
            }
        }
    }
}
