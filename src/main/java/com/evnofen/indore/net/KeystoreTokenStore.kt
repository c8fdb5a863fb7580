/*
 * Persists the access token, refresh token and optional email as three strings in one private
 * preferences file. Reads return them only when both tokens are present, and clear wipes the whole
 * file.
 */
package com.evnofen.indore.net

import android.content.Context

/**
 * The app's [TokenStore]: keeps [StoredTokens] in the app's private SharedPreferences, which only
 * this app can read. `commit` is used so [save] can report a failed write to [AuthManager].
 */
class KeystoreTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): StoredTokens? {
        // If either the access or the refresh token is missing, the whole read is null, even when
        // the other keys are still stored.
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
        return StoredTokens(access, refresh, prefs.getString(KEY_EMAIL, null))
    }

    override fun save(tokens: StoredTokens): Boolean =
        prefs.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .putString(KEY_EMAIL, tokens.email)
            .commit()

    override fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val PREFS_NAME = "auth_tokens"
        const val KEY_ACCESS = "accessToken"
        const val KEY_REFRESH = "refreshToken"
        const val KEY_EMAIL = "email"
    }
}
