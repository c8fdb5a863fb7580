package com.evnofen.indore.net

/**
 * Persists the backend auth tokens.
 */
interface TokenStore {
    /**
     * Null means no tokens are held, so callers must handle being signed out.
     */
    fun read(): StoredTokens?
    fun save(tokens: StoredTokens): Boolean
    fun clear()
}
