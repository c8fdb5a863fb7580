/*
 * Holds one access/refresh token pair, optionally with the account email.
 */
package com.evnofen.indore.net

data class StoredTokens(
    val accessToken: String,
    val refreshToken: String,
    val email: String? = null,
)
